/*
 * Exposes a View as reply information: the view id and member bitmap are read from the wrapped
 * view on each call rather than copied.
 */
package oracle.ias.cache.groupv2;

import oracle.ias.cache.BitMap;
import oracle.ias.cache.commx.ReplyInfo;

public class GcommReplyInfo 
    implements ReplyInfo
{
    private int myMemberIndex_;
    private View view_;
    
    public GcommReplyInfo(View view, int myMemberIndex)
    {
        view_ = view;
        myMemberIndex_ = myMemberIndex;
    }

    public int getViewId()
    {
        return view_.getVid();
    }

    public BitMap getBitMap()
    {
        return view_.getBitMap();
    }

    public View getView()
    {
        return view_;
    }

    public String toString()
    {
        return view_.toString();
    }
}
