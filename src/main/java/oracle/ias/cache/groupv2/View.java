/*
 * Keeps one numbered snapshot of a group's membership: distributors with their network addresses,
 * and members, each attached to one distributor and optionally carrying a user-defined ID and a
 * tag. Every distributor, member and tag gets a small integer index, taken from the lowest free
 * slot, and the Hashtables map IDs, addresses and tags to these indexes. The transient arrays
 * invert those tables and must be rebuilt by buildLookupList after every change and after parsing.
 * The static factories clone a view, raise its ID, change the copy and rebuild it, while toBytes
 * and parse carry the tables, not the arrays, across the wire.
 */
package oracle.ias.cache.groupv2;

import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import oracle.ias.cache.BitMap;
import oracle.ias.cache.commx.GroupException;
import oracle.ias.cache.commx.GroupView;

class View extends GcommSerializable implements Cloneable, GroupView {
    /**
     * Returned by indexOfMember and indexOfDistributor for unknown IDs, and stored in
     * coordinatorIndex_ once the coordinator's distributor has been removed.
     */
    private static final int NOT_FOUND = -1;

    /**
     * Starts at 0 and is raised by one per change step; equals and hashCode rely on this value
     * alone.
     */
    private long vId_;
    /**
     * An index into the distributor numbering, not the member numbering; it is NOT_FOUND when no
     * current distributor is the coordinator.
     */
    private int coordinatorIndex_;
    /**
     * Member ID to Integer index; a removed member's index becomes free and is handed to the next
     * new member.
     */
    private Hashtable memberIDIndexTable_;
    /**
     * Distributor ID to distributor index, numbered separately from members, so member 0 and
     * distributor 0 can both exist.
     */
    private Hashtable distributorIDIndexTable_;
    /**
     * Address to distributor index; several addresses, for example one per network, can map to the
     * same distributor index.
     */
    private Hashtable distributorAddressTable_;
    /**
     * Member index to the distributor index that holds the member, so it stays valid when a
     * distributor's ID is replaced at the same index.
     */
    private Hashtable memberDistribution_;
    /**
     * Member indexes that were added with the inDistributor flag set; replaceDistributor drops
     * these members and keeps the others.
     */
    private HashSet inDistributorMembers_;
    /**
     * Member index to the user-defined ID string given when the member was added.
     */
    private HashMap userDefinedIds_;

    //Tags related
    private HashMap memberTags_;
    /**
     * Tag string to tag index, while memberTags_ maps member index to tag index; removeMember
     * never deletes a tag from this table.
     */
    private Hashtable tagIndexTable_;

    /**
     * Not written by toBytes; indexed by distributor index, and when a distributor has several
     * addresses only one of them occupies its slot.
     */
    private transient Address[] addressByIndexList_;
    /**
     * Indexed by member index, with null at unused indexes; the length is the highest member index
     * plus one.
     */
    private transient MemberID[] memberByIndexList_;
    /**
     * Indexed by distributor index; coordinatorIndex_ is read through this array.
     */
    private transient MemberID[] distributorByIndexList_;
    /**
     * True at each occupied member index; getMemberMap hands this array out as it is, so callers
     * share it with the view.
     */
    private transient boolean[] memberIndexMap_;
    /**
     * Tag string by tag index, sized by the tag count.
     */
    private transient String[] tagByIndexList_;

    /**
     * Two views are equal when their view IDs match, even if their memberships differ; this agrees
     * with hashCode, which uses the same ID cut to int.
     */
    public boolean equals(Object obj) {
        if (obj instanceof View) {
            return vId_ == ((View) obj).getViewID();
        } else {
            return false;
        }
    }

    public int hashCode() {
        return (int) vId_;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("\r\nView ID: ");
        sb.append(vId_);
        sb.append("\r\nCoordinator index: ");
        sb.append(coordinatorIndex_);
        sb.append("\r\nCoordinator ID: ");
        // The guard covers coordinatorIndex_ being NOT_FOUND and the lookup array being null or
        // short, as on a view that has never been rebuilt.
        if (distributorByIndexList_ == null || coordinatorIndex_ >= distributorByIndexList_.length
            || coordinatorIndex_ < 0 || distributorByIndexList_.length <= 0) {
            sb.append("unknown");
        } else {
            sb.append(distributorByIndexList_[coordinatorIndex_]);
        }
        if (memberIndexMap_ != null) {
            sb.append("\r\nMember Position BitMap: ");
            for (int i = 0; i < memberIndexMap_.length; i++) {
                if (memberIndexMap_[i]) {
                    sb.append("1");
                } else {
                    sb.append("0");
                }
            }
        }
        sb.append("\r\nMember Index:");
        sb.append(hashTableToString(memberIDIndexTable_));
        sb.append("\r\nDistributor Index:");
        sb.append(hashTableToString(distributorIDIndexTable_));
        sb.append("\r\nDistributor Addresses:");
        sb.append(hashTableToString(distributorAddressTable_));
        sb.append("\r\nMember Distribution:");
        sb.append(hashTableToString(memberDistribution_));
        sb.append("\r\nMembers in distributor's JVM:");
        sb.append(hashSetToString(inDistributorMembers_));
        sb.append("\r\nUser Defined IDs:");
        sb.append(hashMapToString(userDefinedIds_));
        sb.append("\r\nMember's tag:");
        sb.append(hashMapToString(memberTags_));
        sb.append("\r\nTag Index::");
        sb.append(hashTableToString(tagIndexTable_));
        return sb.toString();
    }

    /**
     * Writes the ten persistent fields in a fixed order that parseFrom reads back in the same
     * order; changing one side alone breaks parsing. The lookup arrays are not written, because
     * they are derived from the tables.
     */
    public byte[] toBytes() throws GroupException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        writeTo(out, vId_);
        writeTo(out, coordinatorIndex_);
        writeTo(out, memberIDIndexTable_);
        writeTo(out, distributorIDIndexTable_);
        writeTo(out, distributorAddressTable_);
        writeTo(out, memberDistribution_);
        writeTo(out, inDistributorMembers_);
        writeTo(out, userDefinedIds_);
        writeTo(out, memberTags_);
        writeTo(out, tagIndexTable_);

        // Closing a ByteArrayOutputStream has no effect on the bytes already taken, so the ignored
        // exception cannot lose data.
        byte[] result = out.toByteArray();
        try {
            out.close();
        } catch (java.io.IOException e) {
        }
        return result;
    }

    /**
     * Expects to run on an instance from the no-arg constructor, because inDistributorMembers_ is
     * filled in place rather than replaced and must already exist.
     */
    private void parseFrom(byte[] bytes) throws GroupException {
        java.io.ByteArrayInputStream in = new java.io.ByteArrayInputStream(bytes);
        vId_ = readLongFrom(in);
        coordinatorIndex_ = readIntFrom(in);
        memberIDIndexTable_ = readIDIndexTableFrom(in);
        distributorIDIndexTable_ = readIDIndexTableFrom(in);
        distributorAddressTable_ = readDistributorTableFrom(in);
        memberDistribution_ = readIndexMapFrom(in);
        // The in-distributor set travels as a plain int array; null means no member carries the
        // flag.
        int[] temp_index = readIntsFrom(in);
        if (temp_index != null) {
            for (int i = 0; i < temp_index.length; i++) {
                inDistributorMembers_.add(new Integer(temp_index[i]));
            }
        }
        userDefinedIds_ = readHashMapFrom(in);
        memberTags_ = readMemberTagsFrom(in);
        tagIndexTable_ = readTagTableFrom(in);
        // Without this rebuild, every lookup that reads the transient arrays, such as
        // getCoordinatorID, would meet null arrays.
        buildLookupList();
        try {
            in.close();
        } catch (java.io.IOException e) {
        }
    }

    /**
     * Builds an empty view and fills it from bytes produced by toBytes.
     */
    static View parse(byte[] bytes) throws GroupException {
        View newInst = new View();
        newInst.parseFrom(bytes);
        return newInst;
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////////////
    static View addDistributorTo(View view, Address newDistributorAddress,
        MemberID newDistributorID) throws GroupException {
        // Each factory below works on a clone, whose collections are copies, and leaves the given
        // view as it was. The view ID is raised by exactly one per call.
        View change = null;
        try {
            change = (View) view.clone();
        } catch (CloneNotSupportedException e) {
            throw new GcommException(GcommException.CREATEVIEW, e);
        }
        change.incrementViewID();
        // An address that is already known means the distributor holding it is being replaced: the
        // new ID takes over that index, and its in-distributor members are dropped. Otherwise the
        // ID is added at a fresh index, or, if it is already present, it only gains the address.
        if (view.contains(newDistributorAddress)) {
            change.replaceDistributor(view.getDistributorIDByAddress(newDistributorAddress),
                newDistributorID);
        } else {
            change.addDistributor(newDistributorID, newDistributorAddress);
        }
        // Refreshes the clone's lookup arrays, which until now are shared with the source view.
        change.buildLookupList();
        return change;
    }

    /**
     * Only adds when the member is new; for a known member only its in-distributor flag is
     * updated, and the distributor, user ID and tag stay unchanged. The distributor should already
     * be in the view, because Hashtable rejects the null index a missing distributor would give.
     */
    static View addMemeberTo(View view, MemberID newMember, MemberID distributor,
        boolean isThread, String udid, String tag) throws GroupException {
        View change = null;
        try {
            change = (View) view.clone();
        } catch (CloneNotSupportedException e) {
            throw new GcommException(GcommException.CREATEVIEW, e);
        }
        change.incrementViewID();
        change.addMember(newMember, distributor, isThread, udid, tag);
        change.buildLookupList();
        return change;
    }

    /**
     * The view ID is raised even when the member is not in the view, so the result then differs
     * from the source in its ID only.
     */
    static View removeMemeberFrom(View view, MemberID removeMember) throws GroupException {
        View change = null;
        try {
            change = (View) view.clone();
        } catch (CloneNotSupportedException e) {
            throw new GcommException(GcommException.CREATEVIEW, e);
        }
        change.incrementViewID();
        change.removeMember(removeMember);
        change.buildLookupList();
        return change;
    }

    static View removeDistributorFrom(View view, MemberID removeMember) throws GroupException {
        View change = null;
        try {
            change = (View) view.clone();
        } catch (CloneNotSupportedException e) {
            throw new GcommException(GcommException.CREATEVIEW, e);
        }
        change.incrementViewID();

        Address[] addresses = null;
        // The addresses are read before the removal, because removeDistributor deletes the address
        // entries that map to this distributor.
        addresses = change.getDistributorAddresses(removeMember);
        change.removeDistributor(removeMember);

        // the removed distributor had several addresses:
        // also remove the distributors on networks other than the coordinator's.
        if (addresses != null && addresses.length > 1 && change.getCoordinatorAddress() != null) {
            // Example: the coordinator is on network 1 and the removed distributor had addresses
            // on networks 1 and 2; every distributor whose lookup address is on network 2 is then
            // removed with its members. getDistributorsOn reads the lookup arrays, which still
            // describe the view from before this call, because the rebuild runs only at the end.
            int networkID = -1;
            networkID = change.getCoordinatorAddress().getNetworkId();
            for (int j = 0; j < addresses.length; j++) {
                int tmpID = -1;
                tmpID = addresses[j].getNetworkId();
                if (networkID != tmpID) {
                    MemberID[] distributors = change.getDistributorsOn(tmpID);
                    if (distributors != null) {
                        for (int i = 0; i < distributors.length; i++) {
                            change.removeDistributor(distributors[i]);
                        }
                    }
                }
            }
        }
        change.buildLookupList();
        return change;
    }

    static View replaceDistributorFrom(View view, MemberID oldMember, MemberID newMember)
        throws GroupException {
        View change = null;
        try {
            change = (View) view.clone();
        } catch (CloneNotSupportedException e) {
            throw new GcommException(GcommException.CREATEVIEW, e);
        }
        change.incrementViewID();
        change.replaceDistributor(oldMember, newMember);
        change.buildLookupList();
        return change;
    }

    /**
     * When the ID is not a distributor of the view, setCoordinator stores NOT_FOUND as the
     * coordinator index.
     */
    static View replaceCoordinatorFrom(View view, MemberID coordinatorID) throws GroupException {
        View change = null;
        try {
            change = (View) view.clone();
        } catch (CloneNotSupportedException e) {
            throw new GcommException(GcommException.CREATEVIEW, e);
        }
        change.incrementViewID();
        change.setCoordinator(coordinatorID);
        change.buildLookupList();
        return change;
    }

    /**
     * views[0] is the base and must exist. Each later view raises the ID by one, so merging 3
     * views whose first ID is 10 yields ID 12. Remote indexes are not kept: every remote
     * distributor and member is numbered again through addDistributor and addMember, so a remote
     * member at index 0 may land at index 3 here.
     */
    static View merge(View[] views, MemberID coord) throws GroupException {
        View change = null;
        try {
            change = (View) views[0].clone();
        } catch (CloneNotSupportedException e) {
            throw new GcommException(GcommException.CREATEVIEW, e);
        }

        for (int ii = 1; ii < views.length; ii++) {
            change.incrementViewID();

            // add all distributors into the View
            MemberID[] remoteIDs = views[ii].getDistributorIDs();
            for (int m = 0; m < remoteIDs.length; m++) {
                // The remote distributor index is used only to fetch an address from the remote
                // lookup array, so one address per remote distributor is carried over.
                Integer docket = (Integer) views[ii].distributorIDIndexTable_.get(remoteIDs[m]);
                change.addDistributor(remoteIDs[m], views[ii].getDistributorAddressByIndex(docket
                    .intValue()));
            }
            // add all members into the View
            MemberID[] remote_member_ids = views[ii].getMemberIDs();
            for (int m = 0; m < remote_member_ids.length; m++) {
                Integer memberDocket = (Integer) views[ii].memberIDIndexTable_
                    .get(remote_member_ids[m]);
                // The remote distributor index is turned back into an ID through the remote lookup
                // array, so addMember can find that distributor's index in the merged view, where
                // it was added just above.
                int distributorDocket = ((Integer) views[ii].memberDistribution_.get(memberDocket))
                    .intValue();
                boolean inDistributor = views[ii].inDistributorMembers_.contains(memberDocket);
                String udid = (String) views[ii].userDefinedIds_.get(memberDocket);
                String tag = (String) views[ii].memberTags_.get(memberDocket);
                change.addMember(remote_member_ids[m],
                    views[ii].distributorByIndexList_[distributorDocket], inDistributor, udid, tag);
            }
            // Rebuilt after each merged view, so each round works on current arrays.
            change.buildLookupList();
        }
        // The coordinator is chosen by ID after all distributors have been merged, and it becomes
        // NOT_FOUND if coord is not among them.
        change.setCoordinator(coord);
        return change;
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////////////
    View() {
        // The lookup arrays stay null until buildLookupList runs, and coordinatorIndex_ keeps its
        // default of 0.
        vId_ = 0;
        memberIDIndexTable_ = new Hashtable();
        distributorIDIndexTable_ = new Hashtable();
        memberDistribution_ = new Hashtable();
        distributorAddressTable_ = new Hashtable();
        userDefinedIds_ = new HashMap();
        inDistributorMembers_ = new HashSet();
        //For Tags feature
        memberTags_ = new HashMap();
        tagIndexTable_ = new Hashtable();
    }

    /**
     * super.clone leaves the transient arrays shared with this view; they only become the copy's
     * own once buildLookupList runs on it, as every factory does.
     */
    public Object clone() throws CloneNotSupportedException {
        View newInstance = null;
        newInstance = (View) super.clone();
        newInstance.memberIDIndexTable_ = (Hashtable) memberIDIndexTable_.clone();
        newInstance.distributorIDIndexTable_ = (Hashtable) distributorIDIndexTable_.clone();
        newInstance.distributorAddressTable_ = (Hashtable) distributorAddressTable_.clone();
        newInstance.memberDistribution_ = (Hashtable) memberDistribution_.clone();
        newInstance.inDistributorMembers_ = (HashSet) inDistributorMembers_.clone();
        newInstance.userDefinedIds_ = (HashMap) userDefinedIds_.clone();
        newInstance.memberTags_ = (HashMap) memberTags_.clone();
        newInstance.tagIndexTable_ = (Hashtable) tagIndexTable_.clone();
        return newInstance;
    }

    /** Starts with one distributor, which becomes the coordinator. */
    View(Address[] newAddresses, MemberID distributor) {
        this();
        // The table is new, so this yields index 0; every given address maps to it, and it becomes
        // the coordinator index.
        Integer newDistributorIndex = getNewIndex(getDistributorIndexMap());
        distributorIDIndexTable_.put(distributor, newDistributorIndex);
        if (distributorAddressTable_ != null) {
            for (int i = 0; i < newAddresses.length; i++) {
                distributorAddressTable_.put(newAddresses[i], newDistributorIndex);
            }
        }
        coordinatorIndex_ = newDistributorIndex.intValue();
        buildLookupList();
    }

    // GET methods
    long getViewID() {
        return vId_;
    }

    Hashtable getIndexTable() {
        return memberIDIndexTable_;
    }

    /**
     * The bounds check turns NOT_FOUND into null; the address returned is the one that filled the
     * coordinator's slot in the lookup array.
     */
    Address getCoordinatorAddress() {
        Address cdAddress = null;
        if (coordinatorIndex_ >= 0 && coordinatorIndex_ < addressByIndexList_.length) {
            cdAddress = addressByIndexList_[coordinatorIndex_];
        }
        return cdAddress;
    }

    MemberID getCoordinatorID() {
        MemberID cdID = null;
        if (coordinatorIndex_ >= 0 && coordinatorIndex_ < distributorByIndexList_.length) {
            cdID = distributorByIndexList_[coordinatorIndex_];
        }
        return cdID;
    }

    /**
     * Stores the distributor index of the ID, or NOT_FOUND; the lookup arrays need no rebuild for
     * this.
     */
    void setCoordinator(MemberID coordinatorID) {
        coordinatorIndex_ = indexOfDistributor(coordinatorID);
    }

    // View operation
    Address[] getDistributorAddresses() {
        // All addresses of all distributors, in Hashtable key order.
        Set keys = distributorAddressTable_.keySet();
        Address[] results = new Address[keys.size()];
        keys.toArray(results);

        return results;
    }

    /**
     * Returns null, not an empty array, when nothing matches; an unknown ID gives index -1, which
     * no entry holds.
     */
    Address[] getDistributorAddresses(MemberID distributorID) {
        Address[] result = null;
        Vector temp = new Vector();
        int docket = indexOfDistributor(distributorID);

        Set set = distributorAddressTable_.keySet();
        for (Iterator it = set.iterator(); it.hasNext();) {
            Address address = (Address) (it.next());
            Integer i = null;
            i = (Integer) distributorAddressTable_.get(address);

            if ((i != null) && (docket == i.intValue())) {
                temp.addElement(address);
            }
        }
        if (temp.size() > 0) {
            result = new Address[temp.size()];
            temp.toArray(result);
        }
        return result;
    }

    /**
     * Get all distributor's Address on specified network.
     *
     * @param netWorkID
     * @return the addresses on that network, an empty array if there are none
     */
    Address[] getDistributorAddresses(int netWorkID) {
        Set set = distributorAddressTable_.keySet();
        Vector addrs = new Vector(set);
        for (int i = 0; i < addrs.size(); i++) {
            if (((Address) addrs.elementAt(i)).getNetworkId() != netWorkID) {
                // i is stepped back after a removal so that the element shifted into position i is
                // checked too.
                addrs.remove(i--);
            }
        }
        Address[] results = new Address[addrs.size()];
        addrs.toArray(results);
        return results;
    }

    /**
     * Goes from address to index in the table, then from index to ID in the lookup array, so the
     * result depends on the arrays being current.
     */
    MemberID getDistributorIDByAddress(Address aAddress) {
        MemberID distributorID = null;
        Integer docket = null;
        docket = (Integer) distributorAddressTable_.get(aAddress);
        if (docket != null) {
            int tmp = docket.intValue();
            if (tmp >= 0 && tmp < distributorByIndexList_.length) {
                distributorID = distributorByIndexList_[tmp];
            }
        }
        return distributorID;
    }

    /**
     * Member ID to member index, member index to distributor index, then distributor index to ID;
     * any missing step gives null.
     */
    MemberID getDistributorOfMember(MemberID memberID) {
        MemberID distributor = null;
        int memberPosition = indexOfMember(memberID);
        if (memberPosition >= 0) {
            Object temp = memberDistribution_.get(new Integer(memberPosition));
            if (temp != null) {
                int docket = ((Integer) temp).intValue();
                if (docket >= 0 && docket < distributorByIndexList_.length) {
                    distributor = distributorByIndexList_[docket];
                }
            }
        }
        return distributor;
    }

    /**
     * Order follows the Hashtable and carries no meaning.
     */
    MemberID[] getDistributorIDs() {
        Set keys = distributorIDIndexTable_.keySet();
        MemberID[] results = new MemberID[keys.size()];
        keys.toArray(results);

        return results;
    }

    MemberID[] getMemberIDs() {
        Set keys = memberIDIndexTable_.keySet();
        MemberID[] results = new MemberID[keys.size()];
        keys.toArray(results);

        return results;
    }

    /**
     * Counts members only; distributors are not included.
     */
    int getSize() {
        return memberIDIndexTable_.keySet().size();
    }

    private void incrementViewID() {
        vId_ += 1;
    }

    /**
     * A new ID gets the lowest free distributor index, while a known ID keeps its index and gains
     * the address. An address already mapped to another distributor is moved to this one, because
     * put overwrites the entry.
     */
    private Integer addDistributor(MemberID distributor, Address address) {
        Integer docket = null;
        BitSet bs = null;
        if (!distributorIDIndexTable_.containsKey(distributor)) {
            bs = getDistributorIndexMap();
            docket = getNewIndex(bs);
            distributorIDIndexTable_.put(distributor, docket);
        } else {
            docket = (Integer) distributorIDIndexTable_.get(distributor);
        }
        distributorAddressTable_.put(address, docket);
        return docket;
    }

    /**
     * New members get the lowest free member index and record their distributor, flag, user ID and
     * optional tag; the returned index is the member's index either way.
     */
    private Integer addMember(MemberID newMember, MemberID distributor, boolean inDistributor,
        String udid, String tag) {
        Integer docket = null;
        BitSet bs = null;
        if (!memberIDIndexTable_.containsKey(newMember)) {
            bs = getMemberIndexMap();
            docket = getNewIndex(bs);
            memberIDIndexTable_.put(newMember, docket);
            memberDistribution_.put(docket, distributorIDIndexTable_.get(distributor));
            if (inDistributor) {
                inDistributorMembers_.add(docket);
            }
            userDefinedIds_.put(docket, udid);
            //Support for Tags
            if (tag != null) {
                Integer tagDocket = null;
                BitSet tagBitSet = null;
                // Tags are interned: with "a" at 0, a member tagged "b" makes "b" index 1, and a
                // later member tagged "a" reuses 0.
                if (!tagIndexTable_.containsKey(tag)) {
                    tagBitSet = getTagIndexMap();
                    tagDocket = getNewIndex(tagBitSet);
                    tagIndexTable_.put(tag, tagDocket);
                } else {
                    tagDocket = (Integer) tagIndexTable_.get(tag);
                }
                memberTags_.put(docket, tagDocket);
            }
        } else {
            // A known member keeps its index and only has the in-distributor flag brought in line
            // with the argument.
            docket = (Integer) memberIDIndexTable_.get(newMember);
            if (inDistributor && !inDistributorMembers_.contains(docket)) {
                inDistributorMembers_.add(docket);
            } else if (!inDistributor && inDistributorMembers_.contains(docket)) {
                inDistributorMembers_.remove(docket);
            }
        }
        return docket;
    }

    /**
     * Does nothing for null or unknown IDs; the freed index is reused by the next addMember.
     */
    private void removeMember(MemberID member) {
        if (member != null && memberIDIndexTable_.containsKey(member)) {
            Object index = memberIDIndexTable_.remove(member);
            if (index != null) {
                memberDistribution_.remove(index);
                inDistributorMembers_.remove(index);
                userDefinedIds_.remove(index);
                //Remove from memberTags tag; the tag itself stays in the tag index table
                Integer tagDocket = (Integer) memberTags_.remove(index);
            }
        }
    }

    /**
     * Does nothing for null or unknown IDs. The members are removed first, because getAllMembersOf
     * finds them through this distributor's index, which the next steps delete.
     */
    private void removeDistributor(MemberID distributor) {
        if (distributor != null && distributorIDIndexTable_.containsKey(distributor)) {
            // remove all members managed by this distributor
            MemberID[] members = getAllMembersOf(distributor);
            if (members != null) {
                for (int i = 0; i < members.length; i++) {
                    removeMember(members[i]);
                }
            }
            // then remove the distributor itself.
            Integer docket = (Integer) distributorIDIndexTable_.get(distributor);
            distributorIDIndexTable_.remove(distributor);
            Address remoteAddr = null;
            Enumeration keys = distributorAddressTable_.keys();
            while (keys != null && keys.hasMoreElements()) {
                remoteAddr = (Address) keys.nextElement();
                if (remoteAddr != null) {
                    // Every address with this distributor's index goes, not just one, so a
                    // distributor reached on several networks loses all of them.
                    if (((distributorAddressTable_.get(remoteAddr)).equals(docket))) {
                        distributorAddressTable_.remove(remoteAddr);
                    }
                }
            }

            // Clears any member-to-distributor entry still pointing at the removed index.
            Integer curIndex = null;
            keys = memberDistribution_.keys();
            while (keys != null && keys.hasMoreElements()) {
                curIndex = (Integer) keys.nextElement();
                if (curIndex != null) {
                    Integer indexType = (Integer) memberDistribution_.get(curIndex);
                    if (indexType != null && indexType.equals(docket)) {
                        memberDistribution_.remove(curIndex);
                    }
                }
            }
            // Removing the coordinator leaves the view without one until setCoordinator is called.
            if (coordinatorIndex_ == docket.intValue()) {
                coordinatorIndex_ = NOT_FOUND;
            }
        }
    }

    /**
     * The new ID takes the old index, so the address and member tables, which are keyed by index,
     * stay valid without change. Members of this distributor that carry the in-distributor flag
     * are then removed, while the others stay attached to the new ID; the index-to-ID step reads
     * the lookup arrays from before this call.
     */
    private void replaceDistributor(MemberID oldDistributor, MemberID newDistributor) {
        if (oldDistributor != null && distributorIDIndexTable_.containsKey(oldDistributor)) {
            Integer docket = (Integer) distributorIDIndexTable_.get(oldDistributor);
            distributorIDIndexTable_.remove(oldDistributor);
            distributorIDIndexTable_.put(newDistributor, docket);

            // remove members on this distribution those are thread members.
            int[] thMembers = getAllMemberIndexOf(newDistributor);
            if (thMembers != null) {
                for (int i = 0; i < thMembers.length; i++) {
                    if (inDistributorMembers_.contains(new Integer(thMembers[i]))) {
                        removeMember(getMemberByIndex(thMembers[i]));
                    }
                }
            }
        }
    }

    /**
     * True for an ID that is either a member or a distributor.
     */
    boolean contains(MemberID memberID) {
        if (memberIDIndexTable_.containsKey(memberID)
            || distributorIDIndexTable_.containsKey(memberID)) {
            return true;
        } else {
            return false;
        }
    }

    boolean contains(Address aAddress) {
        return distributorAddressTable_.containsKey(aAddress);
    }

    /**
     * The negated XOR is true when a member's flag equals isInDistributor: with true and a flagged
     * member, !(true ^ true) is true; with false and an unflagged member, !(false ^ false) is
     * true.
     */
    boolean hasAnyMembersFrom(MemberID newDistributorID, boolean isInDistributor) {
        int[] localMembers = getAllMemberIndexOf(newDistributorID);
        if (localMembers != null && localMembers.length > 0) {
            for (int i = 0; i < localMembers.length; i++) {
                if (!(isInDistributor ^ inDistributorMembers_.contains(new Integer(localMembers[i])))) {
                    return true;
                }
            }
        }
        return false;
    }

    int indexOfMember(MemberID member) {
        Object index = memberIDIndexTable_.get(member);
        if (index != null && index instanceof Integer) {
            return ((Integer) index).intValue();
        } else {
            return NOT_FOUND;
        }
    }

    int indexOfDistributor(MemberID distributor) {
        Object index = distributorIDIndexTable_.get(distributor);
        if (index != null && index instanceof Integer) {
            return ((Integer) index).intValue();
        } else {
            return NOT_FOUND;
        }
    }

    boolean[] getMemberMap() {
        return memberIndexMap_;
    }

    /**
     * Get map of all threads members exclude both threads members managed by
     * failed distributors, and failed threads members.
     *
     * @param pureThreadMembers the ID list of failed threads members.
     * @param failedDistributors the ID list of failed distributors which
     *      contains threads members
     * @return map of all threads members exclude both threads members managed
     * by failed distributors, and failed ThreadMembers
     */
    boolean[] getMemberMap(MemberID[] pureThreadMembers, MemberID[] failedDistributors) {
        // Returns the view's own array when there is nothing to exclude, and a changed copy
        // otherwise.
        if (memberIndexMap_ == null) {
            return null;
        }
        if ((pureThreadMembers == null) && (failedDistributors == null)) {
            return memberIndexMap_;
        }
        // A null pureThreadMembers still yields a copy, so the distributor step below never writes
        // into memberIndexMap_.
        boolean[] thMap = getMemberMapOf(memberIndexMap_, pureThreadMembers);
        if (failedDistributors != null) {
            for (int i = 0; i < failedDistributors.length; i++) {
                if (failedDistributors[i] != null) {
                    MemberID[] exMembers = getAllMembersOf(failedDistributors[i]);
                    if (exMembers != null) {
                        thMap = getMemberMapOf(thMap, exMembers);
                    }
                }
            }
        }
        return thMap;
    }

    /**
     * Get a copy of the given member map with the failed members cleared.
     *
     * @param map the member map to copy
     * @param failedMembers the ID list of failed members.
     * @return the copy, or null if map is null
     */
    private boolean[] getMemberMapOf(boolean[] map, MemberID[] failedMembers) {
        if (map == null) {
            return null;
        }
        // The input map is left unchanged; only the copy has bits cleared.
        boolean[] results = (boolean[]) map.clone();
        if (failedMembers == null) {
            return results;
        }
        for (int j = 0; j < failedMembers.length; j++) {
            if (failedMembers[j] != null) {
                Integer docket = (Integer) memberIDIndexTable_.get(failedMembers[j]);
                if (docket != null) {
                    int index = docket.intValue();
                    if (index >= 0 && index < results.length) {
                        results[index] = false;
                    }
                }
            }
        }
        return results;
    }

    /**
     * An unknown distributor gives index -1, which no member maps to, so the result is null; null
     * also means the distributor holds no members.
     */
    int[] getAllMemberIndexOf(MemberID distributor) {
        Integer type = new Integer(indexOfDistributor(distributor));
        Enumeration keys = memberDistribution_.keys();
        Vector temp = new Vector();

        int[] result;

        Integer curIndex = null;
        while (keys != null && keys.hasMoreElements()) {
            curIndex = (Integer) keys.nextElement();
            if (curIndex != null) {
                Object indexType = memberDistribution_.get(curIndex);
                if (indexType != null && indexType.equals(type)) {
                    temp.addElement(curIndex);
                }
            }
        }
        result = null;
        if (temp != null && temp.size() > 0) {
            result = new int[temp.size()];
            for (int j = 0; j < temp.size(); j++) {
                result[j] = ((Integer) temp.elementAt(j)).intValue();
            }
        }
        return result;
    }

    /**
     * Turns indexes into IDs through the lookup array, so it needs arrays that include these
     * members.
     */
    MemberID[] getAllMembersOf(MemberID distributor) {
        MemberID[] result = null;
        int[] indexList = getAllMemberIndexOf(distributor);
        if (indexList == null) {
            return null;
        }
        result = new MemberID[indexList.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = memberByIndexList_[indexList[i]];
        }
        return result;
    }

    /**
     * Find all distributors who are working on specified network. If not
     * find out any distributor, return null
     */
    private MemberID[] getDistributorsOn(int netWorkID) {
        MemberID[] results = null;
        Vector tempPod = new Vector();
        Address[] list = addressByIndexList_;
        // The array position is the distributor index, so the same position in
        // distributorByIndexList_ names the distributor.
        for (int i = 0; i < list.length; i++) {
            if (list[i] != null && list[i].getNetworkId() == netWorkID) {
                tempPod.addElement(distributorByIndexList_[i]);
            }
        }
        if (tempPod.size() > 0) {
            results = new MemberID[tempPod.size()];
            tempPod.toArray(results);
        }
        return results;
    }

    /**
     * get the memberID by its index in group meanwhile, the index didn't
     * contain the position of distributors.
     */
    MemberID getMemberByIndex(int documentID) {
        // Out-of-range indexes, including NOT_FOUND, give null, as do gaps left by removed
        // members.
        if (documentID < 0 || documentID >= memberByIndexList_.length) {
            return null;
        } else {
            return memberByIndexList_[documentID];
        }
    }

    /**
     * get the address by its index in group meanwhile, the index didn't
     * contain the position of threads members.
     */
    Address getDistributorAddressByIndex(int documentID) {
        // Indexed by distributor index; gives one of the distributor's addresses, or null.
        if (documentID < 0 || documentID >= addressByIndexList_.length) {
            return null;
        } else {
            return addressByIndexList_[documentID];
        }
    }

    /**
     * Tag index to tag string, with null for any index outside the array.
     */
    String getTagByIndex(int documentID) {
        if (documentID < 0 || documentID >= tagByIndexList_.length) {
            return null;
        } else {
            return tagByIndexList_[documentID];
        }
    }

    // get non-existed memberIDs in specified view
    MemberID[] getNonExistMembersOf(View comingView) {
        // Members of this view that the coming view lacks; contains also matches the coming view's
        // distributor IDs. If the coming view has no members, every member here is returned; if
        // none are missing, the result is null.
        MemberID[] result = null;
        Vector tempList = new Vector(0);
        MemberID[] comingViewMembers = comingView.getMemberIDs();  // all

        if (comingViewMembers == null || comingViewMembers.length <= 0) {
            return getMemberIDs();
        } else {
            // compare to get non-exist member IDs
            MemberID[] currentMembers = getMemberIDs();
            for (int j = 0; j < currentMembers.length; j++) {
                if (!comingView.contains((MemberID) currentMembers[j])) {
                    tempList.addElement(currentMembers[j]);
                }
            }
            if (tempList.size() > 0) {
                result = new MemberID[tempList.size()];
                tempList.toArray(result);
            }
            return result;
        }
    }

    private BitSet getMemberIndexMap() {
        return getIndexMap(memberIDIndexTable_);
    }

    private BitSet getDistributorIndexMap() {
        return getIndexMap(distributorIDIndexTable_);
    }
    //Support for Tags Feature

    private BitSet getTagIndexMap() {
        return getIndexMap(tagIndexTable_);
    }

    private static BitSet getIndexMap(Hashtable indexTable) {
        // Sets a bit for each index in use, so nextClearBit finds the lowest free one.
        BitSet index = new BitSet(indexTable.size());
        Enumeration keys = indexTable.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Integer temp = (Integer) indexTable.get(key);
            index.set(temp.intValue());
        }
        return index;
    }

    /**
     * Example: with indexes 0, 1 and 3 in use, this returns 2; with a null set it returns 0.
     */
    private Integer getNewIndex(BitSet bits) {
        int index = 0;
        if (bits != null) {
            index = bits.nextClearBit(0);
        }
        return new Integer(index);
    }

    /**
     * !!!Attention: distributorIDIndexTable_ and distributorAddressTable_ must
     * use the same indices.
     */
    private void buildLookupList() {
        // The arrays are sized to the highest index plus one, leaving gaps: member indexes {0, 2}
        // give length 3 and a map of 1 0 1.
        if (memberIDIndexTable_.size() > 0) {
            TreeSet sortSet = new TreeSet(memberIDIndexTable_.values());
            Integer lastIndex = (Integer) sortSet.last();
            int size = lastIndex.intValue() + 1;
            memberByIndexList_ = new MemberID[size];
            memberIndexMap_ = new boolean[size];
            Object key;
            Integer index;
            // The loop's update clause stores each ID after the body has read its key and index.
            for (Enumeration ids = memberIDIndexTable_.keys(); ids.hasMoreElements(); memberByIndexList_[index
                .intValue()] = (MemberID) key) {
                key = ids.nextElement();
                index = (Integer) memberIDIndexTable_.get(key);
                memberIndexMap_[index.intValue()] = true;
            }
        } else {
            memberByIndexList_ = new MemberID[0];
            memberIndexMap_ = new boolean[0];
        }

        // With no distributors this block is skipped, so the distributor and address arrays keep
        // their earlier contents.
        if (distributorIDIndexTable_ != null && distributorIDIndexTable_.size() > 0) {
            TreeSet sortSet = new TreeSet(distributorIDIndexTable_.values());
            Integer lastIndex = (Integer) sortSet.last();
            int size = lastIndex.intValue() + 1;
            distributorByIndexList_ = new MemberID[size];
            Object key;
            Integer index;
            for (Enumeration ids = distributorIDIndexTable_.keys(); ids.hasMoreElements(); distributorByIndexList_[index
                .intValue()] = (MemberID) key) {
                key = ids.nextElement();
                index = (Integer) distributorIDIndexTable_.get(key);
            }
            // Each address writes its distributor's slot; when a distributor has several
            // addresses, the one enumerated last stays.
            addressByIndexList_ = new Address[size];
            for (Enumeration addrs = distributorAddressTable_.keys(); addrs.hasMoreElements(); addressByIndexList_[index
                .intValue()] = (Address) key) {
                key = addrs.nextElement();
                index = (Integer) distributorAddressTable_.get(key);
            }
        }

        if (tagIndexTable_ != null) {
            // Sized by the tag count, which fits because tags are never removed here and each new
            // one takes the lowest free index, so tag indexes stay 0 to n-1.
            tagByIndexList_ = new String[tagIndexTable_.size()];
            Enumeration tags = tagIndexTable_.keys();
            if (tags != null) {
                while (tags.hasMoreElements()) {
                    String tag = new String((String) tags.nextElement());
                    tagByIndexList_[((Integer) tagIndexTable_.get(tag)).intValue()] = tag;
                }
            }
        }
    }

    /**
     * Numbered key, value lines for toString, in Hashtable enumeration order.
     */
    private static String hashTableToString(Hashtable ht) {
        StringBuffer sb = new StringBuffer();
        Enumeration keys = ht.keys();
        Object oneKey;
        Object value;
        int counter = 0;
        while (keys != null && keys.hasMoreElements()) {
            counter++;
            oneKey = keys.nextElement();
            value = ht.get(oneKey);
            sb.append("\r\n#");
            sb.append(counter);
            sb.append(". ");
            sb.append(oneKey);
            sb.append(", ");
            sb.append(value);

        }
        return sb.toString();
    }

    private static String hashSetToString(HashSet hs) {
        StringBuffer sb = new StringBuffer();
        Iterator keys = hs.iterator();
        Object oneKey;
        int counter = 0;
        while (keys != null && keys.hasNext()) {
            counter++;
            oneKey = keys.next();
            sb.append("\r\n#");
            sb.append(counter);
            sb.append(". ");
            sb.append(oneKey);
        }
        return sb.toString();
    }

    private static String hashMapToString(HashMap hm) {
        StringBuffer sb = new StringBuffer();
        Iterator keys = hm.keySet().iterator();
        Object oneKey;
        Object value;
        int counter = 0;
        // Entries with null values are skipped, but the counter still advances, so the numbering
        // can have gaps.
        while (keys != null && keys.hasNext()) {
            counter++;
            oneKey = keys.next();
            value = hm.get(oneKey);
            if (value != null) {
                sb.append("\r\n#");
                sb.append(counter);
                sb.append(". ");
                sb.append(oneKey);
                sb.append(", ");
                sb.append(value);
            }
        }
        return sb.toString();
    }

    //gcomm v2 api functions implemented here

    /**
     * Gets the view id.
     *
     * @return the view id.
     */
    public int getVid() {
        // The long view ID is cut to int for this interface.
        return (int) vId_;
    }

    /**
     * Gets the members that belong to this view.
     *
     * @return Vector containing Address objects.
     */
    public Vector getMembers() {
        // Builds one Address per occupied member index, passing the index as its position together
        // with the user ID and the UTF-8 bytes of the tag, if any. A member whose build throws is
        // left out without notice.
        boolean[] map = getMemberMap();
        Vector members = new Vector();
        for (int i = 0; i < map.length; i++) {
            if (map[i]) {
                try {
                    Integer tagDocket = (Integer) memberTags_.get(new Integer(i));
                    byte[] utfEncodedTag = null;
                    if (tagDocket != null) {
                        String tag = getTagByIndex(tagDocket);
                        if (tag != null) {
                            utfEncodedTag = tag.getBytes("UTF-8");
                        }
                    }
                    members.addElement(new Address(getMemberByIndex(i),
                                                   i,
                                                   (String) userDefinedIds_.get(new Integer(i)),
                                                   utfEncodedTag));
                } catch (Exception e) {
                }

            }
        }
        return members;
    }

    /**
     * Gets the size of this view.
     *
     * @return the number of members in the view.
     */
    public int size() {
        return getSize();
    }

    /**
     * Returns a BitMap object that describes the membership for this view.
     *
     * @return a BitMap object.
     */
    public BitMap getBitMap() {
        // Sets one bit for each occupied member index, so its size follows the highest member
        // index plus one, not the member count.
        BitMap bitMap = new BitMap(memberIndexMap_.length);
        for (int i = 0; i < memberIndexMap_.length; i++) {
            if (memberIndexMap_[i]) {
                bitMap.setBit(i);
            }
        }
        return bitMap;
    }

    /**
     * Gets the coordinator position in this view.
     *
     * @return an <code>int</code> representing the coordinator position in
     * this view.
     */
    public int getCoordinatorPosition() {
        // A distributor index, not a member index, and it is -1 when the view has no coordinator.
        return coordinatorIndex_;
    }

    public boolean containsTag(String tag) {
        // True once any member has been added with this tag, even if that member was removed
        // later.
        return tagIndexTable_.containsKey(tag);
    }

    public boolean hasTag(String tag, Object memberID) {

        if (tag == null || memberID == null) {
            return false;
        }

        // Only MemberID arguments can match; any other type gives false.
        if (memberID instanceof MemberID) {
            boolean retValue = false;
            int memberIndex = indexOfMember((MemberID) memberID);
            if (memberIndex != NOT_FOUND) {
                Integer tagIndex = (Integer) tagIndexTable_.get(tag);
                if (tagIndex != null) {
                    Integer iTagIndex = (Integer) memberTags_.get(new Integer(memberIndex));
                    if (iTagIndex != null) {
                        // Tags are compared by index: the member's stored tag index must equal the
                        // index recorded for this tag string.
                        retValue = tagIndex.equals(iTagIndex);
                    }
                }
            }
            return retValue;
        }
        return false;
    }
}
