package oracle.ias.cache;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Disk cache index file.
 *
 */
class DiskCacheIdx {

    /**
     * Each stored number is a run of INST_SIZE bytes, each byte holding BASE bits, i.e. base-64
     * digits 0..63.
     */
    private static final int BASE = 6; // power of 2
    private static final int MASK = (1 << BASE)-1;
    private static final int REC_PER_BLK = 8;
    private static final int INST_PER_REC = 1<<BASE; // power of 2
    private static final int INST_REC_MOD = INST_PER_REC-1;
    private static final int INST_REC_DIV = BASE;
    /**
     * (1+6)/2 = 3 bytes per number, so MAX_INST is 1 << 18 = 262144.
     */
    static final int INST_SIZE = (1+BASE)/2;
    static final int MAX_INST = 1<<(BASE*INST_SIZE);
    private static final int GIDX_REC_TAG = 0;
    private static final int PAD = 28;
    private static final int IDX_REC_TAG = 0+INST_SIZE;//offset for this node garnering index
    private static final int IDX_START = IDX_REC_TAG+PAD;
    /**
     * Record layout: bytes 0..2 hold the global instance (read from record 0), bytes 3..5 the
     * record tag, and 64 slots of 3 bytes start at byte 31. That gives 31 + 192 = 223 bytes per
     * record; a block of 8 records is 1784 bytes.
     */
    private static final int RECORDSIZE = IDX_START+INST_PER_REC*INST_SIZE;
    int gidxInst;// current global index instance number
    byte[][] idxTable;// index table

    private File idxFile;
    private RandomAccessFile idxFileHdl;
    private int buckNum; // bucket num for this index file.  Used for logging only

    private byte[] idxBuf; // idx file block read cache (8 idx records)

    DiskCacheIdx(String filePathName, 
		String filename,
		int buckNum)
	throws IOException 
    {
	idxFile = new File(filePathName, filename);
	idxFileHdl =null;
	this.buckNum = buckNum;
	// Holds one block of REC_PER_BLK records as last read from the file.
	idxBuf = new byte[RECORDSIZE*REC_PER_BLK];
	growIdxTable();
	// A new file starts with a block of zeroed records, so all zeros means nothing is stored yet.
	if (!idxFile.exists())
	    initIdxRecord(0); // create empty global index record
    }
        
    /**
     * @param recNum
     * @param indxBuf cache buffer for blocks of REC_PER_BLK index records
     * @return recNum of next block of REC_PER_BLK recs
     */
    private int readIdxBlock(int recNum, byte[] indxBuf) throws IOException {
	if (idxFileHdl == null)
	    idxFileHdl = new RandomAccessFile(idxFile, "rw");
	// E.g. record 8 starts at byte 8 * 223 = 1784.
	long f = recNum*RECORDSIZE;
	if (f >= idxFileHdl.length())
	  return 0; // EOF
	idxFileHdl.seek(f);
	idxFileHdl.read(indxBuf, 0, RECORDSIZE*REC_PER_BLK);
	// Returns 0 at end of file; callers loop until they get 0.
	return recNum+REC_PER_BLK;
    }

    /**
     * @param idxTableRec index record number
     * @return boolean true if EOF 
     */
    private boolean isEOF(int idxTableRec) throws IOException {
	if (idxFileHdl == null)
	    idxFileHdl = new RandomAccessFile(idxFile, "rw");
	if (idxTableRec*RECORDSIZE >= idxFileHdl.length())
	    return true;
	return false;
    }
    
    private int readInst(byte[] recBuf, int offset) {
	int n = 0;
	for (int i=0; i<INST_SIZE; i++)
	    n = (n<<BASE) + recBuf[offset++];
	return n;
    }
    /**
     * Keeps only the low 18 bits of n; e.g. 100 is written as 0, 1, 36.
     */
    void writeInst(byte[] recBuf, int offset, int n) {
	offset += INST_SIZE-1;
	for (int i=INST_SIZE; i>0; i--) {
	    recBuf[offset--] =  (byte)(n & MASK);
	    n >>= BASE;
	}
    }

    /** 
     * Check file on disk for updates which will need to be put into in-memory index.
     * Updates current global instance by byte[] buf;
     */
    boolean updateNeeded()
	throws IOException
    {
	boolean ok = false;

	// Compares only the first INST_SIZE bytes, the global instance in record 0; other records are
	// not touched here.
	readIdxBlock(0, idxBuf);// read block with first REC_PER_BLK (global) index record
	for (int i=0; i<INST_SIZE; i++) 
	    if (idxTable[0][i] != idxBuf[i]) {
		ok = true;
		idxTable[0][i]=idxBuf[i];
	    }
	if (ok)
	    gidxInst = 
		(int) readInst(idxBuf, GIDX_REC_TAG); // update current global index instance
	return ok;
    }

    /**
     * @return next free instance number in file
     */
    int findFree(int instNum)
	throws IOException
    {
	int pos = instNum;
	int rec = getIdxRec(pos);
	int loc = getRecInst(pos); // (pos & MASK) relative instance position in record
	// Scans from instNum onward, and a slot whose three bytes are all zero is free. The result is
	// an absolute position, record * 64 + slot.
	for (; rec < idxTable.length; rec++) {
	    for (int test=loc; test < INST_PER_REC; test++) {
		int hit = test*INST_SIZE+IDX_START;
		boolean isFree = true;
		for (int i=0; i<INST_SIZE; i++)
		    if (idxTable[rec][hit++] != 0) 
			isFree = false;
		if (isFree)
		    return rec*INST_PER_REC+test;
	    }
	    loc = 0;// reset 2nd -> nth time thru
	}
	// Nothing is free in memory, so the file gets one more block and the table 8 more records.
	// With 8 records in the table this returns 512. initIdxRecord runs first and so sees the old
	// table length.
	pos = idxTable.length*INST_PER_REC;
	initIdxRecord(idxTable.length); // grow file from the end
	growIdxTable();
	return pos;
    }

    /**
     * @param instNum current global instance
     * @return next piece of global index which changed, beyond instNum
     */
    int findNextUpdate(int instNum)
	throws IOException
    {
	int idxRec = getIdxRec(instNum); // index table row (record #)
	int instOffset = getRecInst(instNum); // instance number within record
	int blockOffset = getBlkOffset(instNum);// offset to block of idx records read in
	int blockEnd = RECORDSIZE*REC_PER_BLK;// for termination of read in block

	int changed = instNum;
	int compRec;
	// instNum may point just past the table, so the row must exist before it is compared.
	if (idxRec==idxTable.length)
	    growIdxTable();
	if (isEOF(idxRec))
	    return -1;// could indicate changes
	// A negative result means no slot changed in this record from instOffset on. For -1 (tag
	// changed) the file record is copied into memory before moving on.
	while ((compRec = compareIdxRec(idxTable[idxRec], idxBuf, 
		  blockOffset, instOffset)) < 0) {
	    if (compRec == -1) {
		// new record in file
		System.arraycopy(idxBuf, blockOffset, 
			idxTable[idxRec], 0, RECORDSIZE);// update in memory
	    }
	    idxRec++; // for next record
	    if (idxRec==idxTable.length)
		growIdxTable();
	    instOffset = 0;  // reset
	    blockOffset += RECORDSIZE; 
	    // Past the last record of the block, the next block is read into the same buffer.
	    if (blockOffset == blockEnd) {
		blockOffset = 0;
		if (readIdxBlock(idxRec, idxBuf) == 0)
		    break; // EOF
	    }
	}
	// E.g. record 2, slot 5 gives 2 * 64 + 5 = 133. A negative value means no change was found.
	changed = compRec >= 0? idxRec*INST_PER_REC+compRec : compRec;// changed == index record id of pk
	// A later call from changed + 1 would start in the next record and not revisit this one, so
	// the whole record is copied now.
	if (changed > 0 && getRecInst(changed) == INST_PER_REC-1) {
	    // end of rec changed: copyback record from file
	    System.arraycopy(idxBuf, blockOffset, 
		    idxTable[idxRec], 0, RECORDSIZE);// last in record
	    if (blockOffset+RECORDSIZE == blockEnd) {
		// last in block of records: one more file read of next record
		idxRec++;
		readIdxBlock(idxRec, idxBuf); // read ahead next record
	    }
	}
	return changed;
    }
    

    /**
     * @param memoryRec in-memory index record
     * @param fileRecBuf buffer of records just read from file
     * @param fileOffset offset of the record in the file buffer
     * @param offsetInRec instance within the record to start comparing from
     * @return instance within the record where a change was found, -2 if
     *         the record tag is unchanged, -1 if nothing changed after it
     */
    private int compareIdxRec(byte[] memoryRec, 
	    		      byte[] fileRecBuf, 
	    		      int fileOffset, 
	    		      int offsetInRec) {
	// compare only past instNum (idx), if new rec also compare PK offset 0
	// if got new PK, new rec in file
	boolean differs = false;
	// The tag is compared only when starting at slot 0; from a later slot only the slots are
	// compared.
	if (offsetInRec == 0) {
	    int hit = IDX_REC_TAG;
	    for (int i=0; i<INST_SIZE; i++)
		if (memoryRec[hit] != fileRecBuf[fileOffset+hit++]) {
		    differs = true;
		    break;
		}
	    if (!differs)
		return -2; // no changes in either PK or file
	}
	int idx = IDX_START+offsetInRec*INST_SIZE;
	while (idx < RECORDSIZE) {
	    if (memoryRec[idx] != fileRecBuf[fileOffset+idx]) {
		// Any differing byte maps to its slot, e.g. byte 40 gives (40 - 31) / 3 = 3.
		return (idx-IDX_START)/INST_SIZE;// index int where change found
	    }
	    idx++;
	}
	return -1;// nothing after idx;  may be new record
    }
            
    /**
     * Initialize index record
     * @param recordId
     */
    private void initIdxRecord (int recordId)
	throws IOException
    {
	if (idxFileHdl == null)
	    idxFileHdl = new RandomAccessFile(idxFile, "rw");
	if (recordId > 0)
	    recordId = idxTable.length;
	byte[] idxRecordBuf = new byte[RECORDSIZE];
	Arrays.fill(idxRecordBuf, 0, RECORDSIZE-1, (byte) 0);
	idxFileHdl.seek(recordId*RECORDSIZE);
	for (int j=0; j<REC_PER_BLK; j++) // amount to fill block with
	    idxFileHdl.write(idxRecordBuf);
    }
        
    /**
     * Write and flush index file record to disk
     * @param fileRec
     * @param firstInst
     * @throws java.io.IOException for file I/O errors
     */
    void writeHeader(int firstInst, int fileRec)
	throws IOException {
	int idxRec = getIdxRec(firstInst);
	// updateTable opens the file handle if needed, so the seeks below must follow it. Record 0 is
	// always written because it holds the global instance.
	updateTable(firstInst, fileRec);
	idxFileHdl.seek(0);
	idxFileHdl.write(idxTable[0]); //table previously sync'd with file
	if (idxRec != 0)
	    do  {
		idxFileHdl.seek(getRecOffset(firstInst));
		idxFileHdl.write(idxTable[idxRec]);
	    } while(false);
    }

    /**
     * Update table at current instance/file number
     * @param instNum
     * @param fileNum
     */
    void updateTable(int instNum, int fileNum)
	throws IOException
    {
	int idxRec = getIdxRec(instNum); // index table row (record #)
	int offset = getInstOffset(instNum);

	gidxInst = incrInst(gidxInst); // absolute instance numbering
	if (idxFileHdl == null)
	    idxFileHdl = new RandomAccessFile(idxFile, "rw");
	// Bumping the record tag lets compareIdxRec in another reader see that this record changed.
	int nextInst = incrInst(readInst(idxTable[idxRec], IDX_REC_TAG));
	writeInst(idxTable[0], 0, gidxInst); // global index update
	writeInst(idxTable[idxRec], offset, fileNum);
	writeInst(idxTable[idxRec], IDX_REC_TAG, nextInst); // could be new rec
    }

    /**
     * Release file handle
     */
    void close(){
	try {
	    if (idxFileHdl != null) {
		idxFileHdl.close();
		// Nulling the handle makes the next read or write reopen the file.
		idxFileHdl = null;
	    }
	} catch (Exception ex) {
	      idxFileHdl = null;
	}
    }
        
    /**
     * Increment an instance number, wrapping around to 1 at MAX_INST
     * @param i
     * @return the incremented instance number
     */    
    int incrInst(int i) {
	// Wraps to 1, not 0, because an all-zero number marks a free slot or an empty record; e.g.
	// 262143 + 1 gives 1.
	if (++i == MAX_INST)
	    i = 1;
	return i;
    }
    
    /**
     * @return in-memory index table length
     */
    int length() {
	return idxTable.length;
    }

    /**
     * Reallocate index table to hold more data
     */
    private void growIdxTable() {
	int len = 0;
	byte[] emptyIdxRecord = new byte[RECORDSIZE];
	if (idxTable != null)
	    len = idxTable.length;
	// Grows by one block of 8 records. Existing rows are carried over by reference and the new
	// ones are zero.
	byte[][] temp = new byte[len+REC_PER_BLK][];
	if (idxTable != null)
	    System.arraycopy(idxTable, 0, temp, 0, len);
	idxTable = temp;
	Arrays.fill(emptyIdxRecord, 0, RECORDSIZE-1, (byte) 0);
	for (int i=len; i < temp.length; i++) {
	    idxTable[i] = new byte[RECORDSIZE];
	    System.arraycopy(emptyIdxRecord, 0, idxTable[i], 0, RECORDSIZE);
	}
    }

    /**
     * E.g. position 130 gives record 2, slot 2, byte offset 37 in the record, file offset 446, and
     * block offset 446.
     */
    private int getIdxRec(int pos) { return pos >> BASE; }
    private int getRecInst(int pos) { return pos & MASK; }
    private int getInstOffset(int pos) { return IDX_START + getRecInst(pos)*INST_SIZE; }
    private int getRecOffset(int pos) { return getIdxRec(pos)*RECORDSIZE; } // find rec offset in file
    private int getBlkOffset(int pos) { return (getIdxRec(pos) % REC_PER_BLK)*RECORDSIZE; } // find block offset in read buf
        
    //--------- dump stuff  -------------
        
    void printIndex() {
        int recIdx = 0;
	byte[] indxBuf = new byte[RECORDSIZE*REC_PER_BLK];
	
	try {
	    // Read errors end the dump silently, and records with tag 0 are skipped.
	    while((recIdx = readIdxBlock(recIdx, indxBuf)) != 0) {
		for (int i=0; i<REC_PER_BLK; i++) {
		    String out = idxRecordToString( indxBuf, i*RECORDSIZE );
		    if (out != null)
			System.err.println(out);
		}
	    }
	} catch( Exception ex) {
	}
    }
    void dumpIndex() {
        int recIdx = 0;
	byte[] indxBuf = new byte[RECORDSIZE*REC_PER_BLK];
	
	try {
	    while((recIdx = readIdxBlock(recIdx, indxBuf)) != 0) {
		for (int i=0; i<REC_PER_BLK; i++) {
		    String out = idxRecordToString( indxBuf, i*RECORDSIZE );
		    if (out != null)
			CacheInternal.trace(out);
		}
	    }
	} catch( Exception ex) {
	}
    }

        private String idxRecordToString(byte[] idxRecord, int offset)
        {
                String out = new String(buckNum+" ");
		// A zero tag means the record was never updated, so it is left out.
		int activeLen = readInst(idxRecord, offset+IDX_REC_TAG);
		if (activeLen == 0)
		    return null;
		int key = readInst(idxRecord, offset+GIDX_REC_TAG);
		// Output is "bucket global||tag| slot0 slot1 ...".
		out += key+"||"+activeLen+"|";
		offset += IDX_START;
		for (int i=0; i<INST_PER_REC ; i++,offset+=INST_SIZE)
		    out += " " + (int) readInst(idxRecord, offset);
		return out;
        }
}
