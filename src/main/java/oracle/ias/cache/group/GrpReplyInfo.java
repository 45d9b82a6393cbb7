/*
 * Wraps a View as the ReplyInfo for the local member. The constructor copies the view id, the
 * local transport address's index in the member list and the view size into public fields, while
 * the getters read the stored View each time.
 */
package oracle.ias.cache.group;

import oracle.ias.cache.BitMap;
import oracle.ias.cache.commx.ReplyInfo;

public class GrpReplyInfo implements ReplyInfo {
    
    public int viewId;
    public int myId;
    public int size;
    
    private View v;
    private transient Transport trans_;

  
 
    public GrpReplyInfo(Transport t, View view) {

        trans_ = t;
        v = view;
        viewId = view.getVid();
        myId = view.getMembers().indexOf(trans_.getLocalAddress());
        size = view.size();
    }

    public int getViewId() {
        return v.getVid();
    }
    
    public BitMap getBitMap() {
        return v.getBitMap();
    }
    
    public View getView() {
        return v;
    }
    
    public String toString() {
        return v.toString();
    }
}
