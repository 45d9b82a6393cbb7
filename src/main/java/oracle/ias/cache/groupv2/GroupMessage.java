/*
 * Pairs an integer message type with an arbitrary payload, both fixed at construction. toString
 * prints the type's name from TYPENAMES, indexed by type_, so the type must be a valid index
 * there.
 */
package oracle.ias.cache.groupv2;

import oracle.ias.cache.commx.PlainMessage;

/**
 * This class defines the message for the group v2.
 * @see PlainMessage
 */
public class GroupMessage  implements PlainMessage {    
  private int type_;
  private Object messageInfo_;
  GroupMessage(int type,  Object pinfo) {    
    type_ = type;
    messageInfo_ = pinfo;
  }   
   public Object getMessageInfo() {      
    return messageInfo_;     
  }
  
  public int getType() {
    return type_;
  }
  
  public String toString() {
    StringBuffer msg = new StringBuffer();
    msg.append(TYPENAMES[type_]);
    msg.append(" ");
    msg.append(messageInfo_);
    return msg.toString();
  }

}
