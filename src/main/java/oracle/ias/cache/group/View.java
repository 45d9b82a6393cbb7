/*
 * Serializable group membership snapshot made of a view id, a coordinator id and a vector of
 * member Addresses. getBitMap builds, on first call, a bitmap with one bit set at each member's
 * position. It keeps the bitmap in a transient field, so it is rebuilt after deserialization, and
 * returns a clone of it. Equality compares view ids only, and hasTag searches the members for a
 * byte-array tag.
 */
package oracle.ias.cache.group;

import java.io.Serializable;
import java.util.Vector;

import oracle.ias.cache.BitMap;
import oracle.ias.cache.commx.GroupView;

/**
 * View represents to the user a group membership structure.
 */
public class View implements GroupView, Serializable
{
  static final long    serialVersionUID = 512767349502600926L;

  private int          vid = 0;      // view Id
  private int          cid = -1;     // coordinator member id 
  private Vector       members;      // current view at this member
  /**
   * Cache for getBitMap; transient, so it starts as null again after deserialization.
   */
  private transient BitMap bm = null;

  public View(int vid, int cid, Vector members)
  {
    this.vid = vid;
    this.cid = cid;
    this.members = members;
    bm = null;
  }

  public int getVid()
  {
    return(vid);
  }

  public int getCid()
  {
    return(cid);
  }

  public Vector getMembers()
  {
    return(members);
  }

  public int size()
  {
    return ((members == null ? 0 : members.size()));
  }

  public BitMap getBitMap()
  {
    if (bm == null)
    {
      int bmsize = 0;

      // Finds the highest member position to size the map. For example, positions 0, 3 and 5 give
      // bmsize 5, so BitMap(6), with bits 0, 3 and 5 set.
      for (int i = 0; i < members.size(); i++)
      {
        if (bmsize < ((Address) members.elementAt(i)).getPosition())
          bmsize = ((Address) members.elementAt(i)).getPosition();
      }

      bm = new BitMap(bmsize + 1);

      for (int i = 0; i < members.size(); i++)
      {
        bm.setBit(((Address) members.elementAt(i)).getPosition());
      }
    }
    return (BitMap) bm.clone();
  }


  public String toString()
  {
    StringBuffer s = new StringBuffer();

    s.append("\nView Id: ");
    s.append(vid);
    s.append("\nView CId: ");
    s.append(cid);
    s.append("\nView Members:\n");

    if (members != null)
    {
      for (int i = 0; i < members.size(); i++)
      {
        s.append("#");
        s.append((i + 1));
        s.append(".\t");
        s.append(members.elementAt(i));
        s.append("\n");
      }
    }

    s.append("\nView BitMap:\n");
    s.append(getBitMap());
    s.append("\n");

    return s.toString();
  }

  // views are equal when their view ids match
  public boolean equals(Object other)
  {
    if (other == null)
    {
      return false;
    }

    // Members and coordinator id are ignored, so two views with the same vid are equal even if
    // their member lists differ.
    if ((((View) other).vid == vid))
    {
      return true;
    }

    return false;
  }

  public int getCoordinatorPosition() {
      // Returns the coordinator member id as-is.
      return this.getCid();
  }

  public boolean hasTag(String orcl, Object addr)
  {
    boolean hasit = false;

    if (  orcl == null || 
          addr == null ||
          members == null )
    {
      return hasit;
    }
    
    for (int i = 0; i < members.size(); i++)
    {
      Address a = (Address)members.elementAt(i);

      if (  a == null ||
            a.getTag() == null)
      {
        continue;
      }
        
      // test if this member has the requested tag or not.
      if ( a.getTag() instanceof byte[] )
      {
        // Decodes the tag bytes with the platform default charset before comparing them to orcl.
        String v = new String( (byte [])a.getTag());

        // A match needs both the member id equal to addr and the decoded tag equal to orcl. The
        // loop keeps scanning after a match, but the result stays true.
        if ( addr.equals (a.getMemberID()))
        {
          if (orcl.equals(v))
          {
            hasit = true;
          }
        }
      }
    }
    
    return hasit;
  }
}
