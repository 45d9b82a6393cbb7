/*
 * Carries a member's registration: its member ID, a distributor ID and address, the
 * inSameJVMOfDistributor_ flag, a VM id, a user-defined id and a tag. toBytes writes these seven
 * fields in a fixed order, and parse reads them back in the same order through GcommSerializable
 * helpers, so the two must change together. Equality looks only at the member ID, the flag and the
 * VM id; the distributor fields, user-defined id and tag are ignored. Every field except the
 * member ID can be changed through a setter after construction.
 */
package oracle.ias.cache.groupv2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import oracle.ias.cache.commx.GroupException;

class RegistrationInfo extends GcommSerializable {
    private MemberID mId_;
    private MemberID dId_;
    private Address dAddress_;
    /**
     * Package-private unlike the other fields, so same-package code can read or set it directly as
     * well as through its accessors.
     */
    boolean inSameJVMOfDistributor_;
    private String vmId_;
    private String userDefinedId_;
    private String tag_;
    /**
     * Private; instances come from wrap or parse.
     */
    private RegistrationInfo(MemberID mId, MemberID dId, Address dAddress,
                             boolean inSameJVMOfDistributor, String vmId,
                             String userDefinedId,String tag){
        mId_ = mId;
        dId_ = dId;
        dAddress_ = dAddress;
        inSameJVMOfDistributor_ = inSameJVMOfDistributor;
        vmId_ = vmId;
        userDefinedId_ = userDefinedId;
        tag_ = tag;
    }
    static RegistrationInfo wrap(MemberID mId, MemberID dId, Address dAddress,
                                 boolean inSameJVMOfDistributor, String vmId,
                                 String userDefinedId,String tag) {
        return new RegistrationInfo(mId, dId, dAddress, inSameJVMOfDistributor,
                vmId, userDefinedId, tag);
    }
    static RegistrationInfo parse(byte[] array) throws GroupException{
        ByteArrayInputStream bais = new ByteArrayInputStream(array);
        // Read order must mirror toBytes exactly: member ID, distributor ID, distributor address,
        // flag, then the three strings. Any mismatch shifts every later field.
        MemberID mId = GcommSerializable.readMemberIDFrom(bais);
        MemberID dId = GcommSerializable.readMemberIDFrom(bais);
        Address dAddress = GcommSerializable.readAddressFrom(bais);
        boolean inSameJVMOfDistributor =
            GcommSerializable.readBooleanFrom(bais);
        String vmId = GcommSerializable.readStringFrom(bais);
        String userDefinedId = GcommSerializable.readStringFrom(bais);
        String tag = GcommSerializable.readStringFrom(bais);
        // Closing a ByteArrayInputStream has no effect, so the IOException is ignored.
        try {
            bais.close();
        } catch (IOException ex) {
        }
        return wrap(mId, dId, dAddress, inSameJVMOfDistributor, vmId,
                    userDefinedId, tag);
    }
    public byte[] toBytes() throws GroupException{
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GcommSerializable.writeTo(baos, mId_);
        GcommSerializable.writeTo(baos, dId_);
        GcommSerializable.writeTo(baos, dAddress_);
        GcommSerializable.writeTo(baos, inSameJVMOfDistributor_);
        GcommSerializable.writeTo(baos, vmId_);
        GcommSerializable.writeTo(baos, userDefinedId_);
        GcommSerializable.writeTo(baos, tag_);
        byte[] array = baos.toByteArray();
        try {
            baos.close();
        } catch (IOException ex) {
        }
        return array;
    }
    /**
     * A constant hash stays consistent with equals whatever fields it compares, and stays valid
     * when setters change fields.
     */
    public int hashCode() {
        return 0;
    }
    MemberID getMemberID() {
        return mId_;
    }
    MemberID getDistributorID() {
        return dId_;
    }
    Address getDistributorAddress() {
        return dAddress_;
    }
    String getVMId() {
        return vmId_;
    }
    String getUserDefinedId() {
        return userDefinedId_;
    }
    String getTag() {
        return tag_;
    }
    void setDistributorID(MemberID dId) {
        dId_ = dId;
    }
    void setDistributorAddress(Address dAddress) {
        dAddress_ = dAddress;
    }
    void setVMId(String vmId) {
        vmId_ = vmId;
    }
    void setUserDefinedId(String userDefinedId) {
        userDefinedId_ = userDefinedId;
    }
    void setTag(String tag) {
        tag_ = tag;
    }
    boolean isInSameJVMOfDistributor() {
        return inSameJVMOfDistributor_;
    }
    void setInSameJVMOfDistributor(boolean inSameJVMOfDistributor) {
        inSameJVMOfDistributor_ = inSameJVMOfDistributor;
    }
    public boolean equals(Object obj) {
        boolean done = false;
        try {
            if (obj instanceof RegistrationInfo) {
                RegistrationInfo other = (RegistrationInfo)obj;
                // A null vmId_ makes this instance unequal to everything, itself included. Any
                // exception during the comparison, such as one from a null mId_, also yields
                // false.
                done = mId_.equals(other.getMemberID()) && 
                        (inSameJVMOfDistributor_ ==
                         other.isInSameJVMOfDistributor()) &&
                        (vmId_ != null && vmId_.equals(other.getVMId()));
            }
        } catch(Exception ex) {}
        return done;
    }
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append("Registration Information: ");
        buffer.append("Member ID=");
        buffer.append(mId_);
        buffer.append(", inDistributor=");
        buffer.append(inSameJVMOfDistributor_);
        buffer.append(", VMID=");
        buffer.append(vmId_);
        buffer.append(", UserDefinedID=");
        buffer.append(userDefinedId_);
        buffer.append(", Tag=");
        buffer.append(tag_);
        return buffer.toString();
    }
}
