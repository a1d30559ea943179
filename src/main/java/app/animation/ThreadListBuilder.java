/*
 * Builds a flat on-screen list from a forest of PostNode message trees. fillList clears the target
 * layout, may add a titled header, then walks each root depth-first through addMessageTree.
 * addMessageTree makes one row per node, holding an avatar plus title and time, and numbers the
 * nodes in visit order across all roots. Rows numbered up to maxLvl go into a visible list, and
 * later rows go into a second list that an arrow toggle shows or hides. A CancelCheck is polled
 * between steps so that a long build can stop early, and a cancelled fillList returns 0 with the
 * layout left partly filled.
 */
package app.animation;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import model.Element;
import model.PostNode;
import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.R;

public class ThreadListBuilder 
    {
    /**
     * The scale put into the empty drawable key; it sets the base icon size used for avatars and
     * for getIconWidth.
     */
    private static String emptyScale = "1.2f";

    /**
     * Polled throughout the build. A null CancelCheck means the build is never cancelled, as
     * isCancelled shows.
     */
    public interface CancelCheck {
        boolean cancelled();
    }

    public static String emptyScaleKey()
        {
        return "@drawable;vmg_empty_scale=" + emptyScale;
        }

    /**
     * The bitmap width of the empty-scale drawable plus 5dp of padding on each side. For example,
     * a 48px bitmap with 5dp equal to 10px gives 68.
     */
    public static int getIconWidth(final BaseActivity act)
        {
        int paddingPixels = ViewUtils.dpToPx(5f, act);
        Drawable dr = ResourceUtils.getDrawable(ThreadListBuilder.emptyScaleKey());
        Bitmap bmp = ResourceUtils.toBitmap(dr, "", false);
        int drawInPixels = bmp.getWidth();
        return drawInPixels + paddingPixels + paddingPixels;
        }

    public static boolean isCancelled(final CancelCheck cancelCheck)
        {
        return (cancelCheck != null) && cancelCheck.cancelled();
        }

    /**
     * Returns the running node count after this node and its whole subtree. On null input, or on
     * cancellation at any point, it returns the counter it was given, not a partial count.
     */
    public static int addMessageTree( 
            LinearLayout layout,
            LinearLayout layout2,
            PostNode node, 
            int level,
            HashMap<Element, ImageView> imageViews,
            int counter,
            BaseActivity act,
            float fontSize,
            float fontSize2,
            int imgSpot,
            int maxLvl,
            View.OnClickListener forNode,
            final CancelCheck cancelCheck )
        {
        if (isCancelled(cancelCheck)) return counter;
        if ((layout == null) && (layout2 == null)) { return counter; }
        if (isCancelled(cancelCheck)) return counter;
        if (node == null) { return counter; }
        if (isCancelled(cancelCheck)) return counter;

        // The row: avatar on the left, and a vertical block holding title and time on the right.
        LinearLayout branchHl = new LinearLayout(act);
        branchHl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        branchHl.setOrientation(LinearLayout.HORIZONTAL);
        branchHl.setGravity(Gravity.CENTER_VERTICAL);
        int paddingPixels = ViewUtils.dpToPx(5f, act);
        int hPixels = ViewUtils.dpToPx(1.5f, act);

        Element branchVu = node.getElement();

        LinearLayout branchInfoVl = new LinearLayout(act);
        branchInfoVl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        branchInfoVl.setOrientation(LinearLayout.VERTICAL);        
        branchInfoVl.setGravity(Gravity.CENTER_VERTICAL);        
        
        String messageColor = Element.getTextColor(branchVu);
        String valStr = ElementNames.getTitle(branchVu);
        TextView tvItemV = new TextView(act);
        ViewUtils.applyDefaultStyle(tvItemV, act);
        ViewUtils.setFontSize(tvItemV, fontSize);
        tvItemV.setTextColor(Color.parseColor(messageColor));
        tvItemV.setText(valStr);
        tvItemV.setMovementMethod(LinkMovement.getInstance(act));
        tvItemV.setLinkTextColor(Color.parseColor("#002880"));

        valStr = ElementNames.getTime(branchVu).text;
        TextView tvTimeV = new TextView(act);
        ViewUtils.applyDefaultStyle(tvTimeV, act);
        ViewUtils.setFontSize(tvTimeV, fontSize2);
        tvTimeV.setTextColor(Color.parseColor(messageColor));
        tvTimeV.setText(valStr);

        branchInfoVl.addView(tvItemV);
        branchInfoVl.addView(tvTimeV);

        ImageView userAvDr = new ImageView(act);
        if (imageViews != null) {imageViews.put(branchVu, userAvDr);}
        // The avatar drawable is requested with the empty-scale key, and each row's ImageView is
        // recorded in imageViews under its element.
        Drawable userAv = branchVu.getImage(null, ThreadListBuilder.emptyScaleKey()).drawable;

        LinearLayout.LayoutParams userAvLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Only when layout is null, layout2 is set and an avatar exists is the image scaled to 6/8
        // and pushed right so it ends one padding before imgSpot. For example, a 64x64 bitmap,
        // imgSpot 100 and padding 10 give 48x48 with a left margin of 42.
        if ((layout != null) || (userAv == null))
            {
            userAvDr.setPadding(paddingPixels, 0, paddingPixels, 0);
            }
        else
            {
            Bitmap bmp = ResourceUtils.toBitmap(userAv, "", false);
            float drawH = bmp.getHeight();
            float drawW = bmp.getWidth() * 6.0f / 8.0f;
            userAvLp.width = (int)drawW;
            userAvLp.height = (int)(drawH * 6.0f / 8.0f);
            userAvLp.setMargins((int)(imgSpot - drawW - paddingPixels), 0, paddingPixels, 0);
            }
        if (isCancelled(cancelCheck)) return counter;
        // Adds 1.5dp of vertical padding and keeps whatever horizontal padding was set above.
        userAvDr.setPadding(userAvDr.getPaddingLeft(), hPixels, userAvDr.getPaddingRight(), hPixels);
        userAvDr.setLayoutParams(userAvLp);
        userAvDr.setImageDrawable( userAv );
        
        branchHl.addView(userAvDr);
        branchHl.addView(branchInfoVl);
        
        //////////// listeners ///////////////
        userAvDr.setTag(branchVu);
        userAvDr.setOnClickListener(forNode);
        
        tvItemV.setTag(branchVu);
        tvItemV.setOnClickListener(forNode);
        
        tvTimeV.setTag(branchVu);
        tvTimeV.setOnClickListener(forNode);

        branchInfoVl.setTag(branchVu);
        branchInfoVl.setOnClickListener(forNode);
        
        branchHl.setTag(branchVu);
        branchHl.setOnClickListener(forNode);

        branchHl.setPadding(branchHl.getPaddingLeft(), paddingPixels, branchHl.getPaddingRight(), paddingPixels);
        // The node's 1-based position in the traversal; a counter of 4 makes this the 5th node.
        int nLevel = counter + 1;
        

        ///////////////// here below display element /////////////////
        if ((nLevel <= maxLvl))
            {
            if (isCancelled(cancelCheck)) return counter;
            if (layout != null)
                {
                layout.addView(branchHl);
                layout.setPadding(0, paddingPixels, paddingPixels * 4, paddingPixels);
                }
            }
        else
            {
            if (isCancelled(cancelCheck)) return counter;
            if (layout2 != null)
                {
                layout2.addView(branchHl);
                layout2.setPadding(0, 0, paddingPixels * 4, paddingPixels);
                }
            if (layout != null)
                {
                layout.setPadding(0, paddingPixels, paddingPixels * 4, 0);
                }
            }

        if (isCancelled(cancelCheck)) return counter;
        Iterator<PostNode> childNodes = node.childIterator();
        int childLevel = level + 1;
        while(childNodes.hasNext())
            {
            if (isCancelled(cancelCheck)) return counter;
            // The count each child returns is passed to the next sibling, so numbering keeps
            // running through siblings and subtrees.
            nLevel = addMessageTree(layout, layout2, childNodes.next(), childLevel, imageViews, nLevel, act, fontSize, fontSize2, imgSpot, maxLvl, forNode, cancelCheck);
            }
        
        return nLevel;
        }
    
    /**
     * Same as fillList with spaceLines false, so the overflow list starts hidden.
     */
    public static int buildList(
            final LinearLayout layout,
            final BaseActivity act,
            final ArrayList<PostNode> messageTreeRoots, final HashMap<Element, ImageView> imageViews,
            final float fontSize,
            final float fontSize2,
            final int imgSpot,
            final View.OnClickListener forNode,
            final int maxLvl,
            final String title,
            final CancelCheck cancelCheck
        )
        {
        return fillList( 
            layout,
            act,
            messageTreeRoots,
            imageViews,
            fontSize,
            fontSize2,
            imgSpot,
            forNode,
            maxLvl,
            title,
            cancelCheck,
            false);
        }

            
    /**
     * Returns the total number of nodes visited, or 0 for a null layout, null or empty roots, or
     * cancellation.
     */
    public static int fillList( 
            final LinearLayout layout,
            final BaseActivity act,
            final ArrayList<PostNode> messageTreeRoots, final HashMap<Element, ImageView> imageViews,
            final float fontSize,
            final float fontSize2,
            final int imgSpot,
            final View.OnClickListener forNode,
            final int maxLvl,
            final String title,
            final CancelCheck cancelCheck,
            final boolean spaceLines)
        {
        if (isCancelled(cancelCheck)) return 0;
        if (layout == null) {return 0;}
        
        // The layout is cleared before the roots are checked, so a null root list still leaves it
        // empty.
        layout.removeAllViews();
        if (messageTreeRoots == null) {return 0;}

        int rootNodesCount = messageTreeRoots.size();
        if (rootNodesCount == 0) { return 0; }
        
        // The title sits between two 1dp lines of weight 1 each, which share the leftover width.
        // The left line also gets a 5dp left margin.
        if ((title != null) && (title.length() > 0))
            {
            LinearLayout headerHl = new LinearLayout(act);
            headerHl.setOrientation(LinearLayout.HORIZONTAL);
            headerHl.setGravity(Gravity.CENTER_VERTICAL);
            int paddingPixels = ViewUtils.dpToPx(5f, act);
    
            TextView headerTv = new TextView(act);
            ViewUtils.applyDefaultStyle(headerTv, act);
            ViewUtils.setFontSize(headerTv, fontSize2);
            headerTv.setText(title);
            headerTv.setPadding(paddingPixels, 0, paddingPixels, 0);
    
            LinearLayout.LayoutParams lineWeight = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lineWeight.weight = 1.0f;
            lineWeight.setMargins(paddingPixels, 0, 0, 0);
            lineWeight.height = ViewUtils.dpToPx(1f, act);
            
            LinearLayout.LayoutParams lineWeight2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lineWeight2.weight = 1.0f;
            lineWeight2.height = ViewUtils.dpToPx(1f, act);
            
            LinearLayout line = new LinearLayout(act);
            line.setLayoutParams(lineWeight);
            line.setBackgroundResource(R.drawable.line_without_shadow);
            LinearLayout line2 = new LinearLayout(act);
            line2.setLayoutParams(lineWeight2);
            line2.setBackgroundResource(R.drawable.line_without_shadow);
            
            headerHl.addView(line);
            headerHl.addView(headerTv);
            headerHl.addView(line2);
            
            layout.addView(headerHl);
            }
        
        int lastNodeNumber = 0;
        int elIndx = 0;
        LinearLayout wcLst = null;

        LinearLayout dLst = null;

        if (isCancelled(cancelCheck)) return 0;
        for (elIndx = 0; elIndx < rootNodesCount; elIndx++)
            {
            if (isCancelled(cancelCheck)) return 0;
            PostNode node = messageTreeRoots.get(elIndx);
            // Both lists are created once, on the first root, and shared by every root. All
            // visible rows therefore collect in wcLst and all overflow rows in dLst.
            if (dLst == null)
                {
                dLst = new LinearLayout(act);
                dLst.setOrientation(LinearLayout.VERTICAL);
                dLst.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
            if (wcLst == null)
                {
                wcLst = new LinearLayout(act);
                wcLst.setOrientation(LinearLayout.VERTICAL);
                wcLst.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
            lastNodeNumber = addMessageTree(wcLst, dLst, node, 0, imageViews, lastNodeNumber, act, fontSize, fontSize2, imgSpot, maxLvl, forNode, cancelCheck);
            }
        
        if (isCancelled(cancelCheck)) return 0;
        // The visible list goes in before the overflow list, and the overflow list is added even
        // when it is empty.
        layout.addView(wcLst);
        layout.addView(dLst);
        
        
        if (isCancelled(cancelCheck)) return 0;
        // The toggle appears only when more than maxLvl nodes were built, which is exactly when
        // dLst holds rows.
        if (lastNodeNumber > maxLvl)
            {
            // toggle that shows or hides the nodes beyond maxLvl
            if (isCancelled(cancelCheck)) return 0;
            final int paddingPixels = ViewUtils.dpToPx(5f, act);
            LinearLayout lipsVl = new LinearLayout(act);
            lipsVl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            lipsVl.setOrientation(LinearLayout.HORIZONTAL);        
            lipsVl.setGravity(Gravity.CENTER_VERTICAL);
            // spaceLines sets the starting state: true shows the overflow list with an up arrow,
            // and false hides it with a down arrow.
            final String tloc = spaceLines ? "visible" : "hidden";
            ImageView dropIv = new ImageView(act);

            dropIv.setImageDrawable(ResourceUtils.getDrawable(tloc.equals("visible") ? "@drawable;vmg_empty_scale=1.5f;vmg_info_up" : "@drawable;vmg_empty_scale=1.5f;vmg_info_down"));
            dropIv.setTag(tloc);
            lipsVl.addView(dropIv);

            dLst.setVisibility(tloc.equals("visible") ? View.VISIBLE : View.GONE);

            final LinearLayout bodyLayout = dLst;
            lipsVl.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v)
                    {
                    if (bodyLayout == null) {return;}
                    
                    // A visibility of 0 is View.VISIBLE, so each tap flips the list, for example
                    // from visible to gone with a down arrow.
                    final boolean doShow = (bodyLayout.getVisibility() == 0 ? false : true);
                    
                    if (dropIv != null)
                        {
                        dropIv.setImageDrawable(ResourceUtils.getDrawable(doShow ? "@drawable;vmg_empty_scale=1.5f;vmg_info_up" : "@drawable;vmg_empty_scale=1.5f;vmg_info_down"));
                        }
                    
                    bodyLayout.setVisibility(doShow ? View.VISIBLE : View.GONE);
                    
                    }
                });
            if (isCancelled(cancelCheck)) return 0;
            // The toggle sits centered in a full-width row after both lists.
            LinearLayout dLst2 = new LinearLayout(act);
            LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            dLst2.setOrientation(LinearLayout.HORIZONTAL);
            dLst2.setGravity(Gravity.CENTER_HORIZONTAL);
            dLst2.setLayoutParams(titleLp);
            dLst2.setPadding(paddingPixels, 0, paddingPixels, 0);

            dLst2.addView(lipsVl);
            layout.addView(dLst2);
            }

        return lastNodeNumber;
        }
    }
