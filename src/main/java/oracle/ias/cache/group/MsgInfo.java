package oracle.ias.cache.group;

import java.io.Serializable;

/**
 * MsgInfo class contains the id of the view that the message
 * belongs to and the serial number of the message.
 *
 */
class MsgInfo implements Serializable
{
   /**
    * Fixed so that a MsgInfo serialized by another group node still deserializes after this class
    * is recompiled.
    */
   static final long serialVersionUID = -1916228745924479200L;

   /**
    * Data members of a MsgInfo.
    *
    *	- viewId-int: view id.
    *	- senderIndex-int: index of the sender in the view.
    *	- serialNumber-long: serial number of the packet.
    */
   private int  viewId;
   private int  senderIndex;
   private long serialNumber;

   /**
    * Construct a MsgInfo.
    *
    * @param viewId       the view id.
    * @param senderIndex  the sender index.
    * @param serialNumber the serial number.
    */
    MsgInfo(int viewId, int senderIndex, long serialNumber)
   {
      this.viewId       = viewId;
      this.senderIndex  = senderIndex;
      this.serialNumber = serialNumber;
   }

   /**
    * Override the equals method so that the comparison will be based on
    * the values instead of the references.
    *
    * @param obj the reference object with which to compare.
    * @return true if this object is the same as the obj argument;
    * false otherwise.
    */
   public boolean equals(Object obj)
   {
      MsgInfo info = (MsgInfo) obj;
      // Two MsgInfo are equal only when view id, sender index and serial number all match.
      if ( (info.viewId == viewId) && (info.senderIndex == senderIndex) &&
        (info.serialNumber == serialNumber))
         return true;
      else return false;
   }

}
