/*
 * A linked-list node holding an object's expiry time, id and destroy flag, copied from its Mdslot
 * at construction, with printElement and dump writing the same one-line description.
 */
package oracle.ias.cache;

import java.io.IOException;
import java.io.OutputStreamWriter;

class TimeElement
{
  long         expireTime;
  long         objid;
  Mdslot       slot;
  TimeElement  next = null, prev = null;
  boolean      destroy;

  TimeElement(Mdslot slot)
  {
    // Copied once; later changes to the slot's timeToLive or state do not reach this element.
    this.expireTime    = slot.timeToLive;
    this.objid = slot.objid;
    this.destroy = ((slot.state & 0x400000L) != 0);
    this.slot  = slot;

  }

  void printElement()
  {
    System.out.println("expTime "+this.expireTime+
                       " name "+this.slot.name+
                       " next "+this.next+" prev "+this.prev);
  }

  void dump(OutputStreamWriter out)
    throws IOException
  {
    out.write("expTime "+this.expireTime+
                       " name "+this.slot.name+
                       " next "+this.next+" prev "+this.prev+"\n");
  }

}
