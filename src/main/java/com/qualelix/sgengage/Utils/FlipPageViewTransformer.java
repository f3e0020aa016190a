/*
 * ViewPager transformer that gives a card flip. Each page is pinned in place, rotated about its
 * vertical axis and shrunk as it moves from centre, and only a page within half a width of centre
 * is shown.
 */
package com.qualelix.sgengage.Utils;

import android.support.v4.view.ViewPager;
import android.view.View;

public class FlipPageViewTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View view, float position) {
        // alpha is 1 at centre and falls to 0 a full page away; position 0.25 gives 0.75.
        float alpha=1-Math.abs(position);
        view.setCameraDistance(12000f);
        setVisibility(view,position);
        setTranslation(view);
        setSize(view,position,alpha);
        setRotation(view,position,alpha);
    }

    private void setVisibility(View view, float position){
        if(position<0.5 && position > -0.5){
            view.setVisibility(View.VISIBLE);
        }else{
            view.setVisibility(View.INVISIBLE);
        }
    }

    private void setTranslation(View view){
        // Offsets the page by the pager's scroll so every page sits where the current one is
        // instead of sliding.
        final float translationX = ((ViewPager)view.getParent()).getScrollX() - view.getLeft();
        view.setTranslationX(translationX);
    }

    private void setSize(View view, float position, float alpha){
        // Positions 0 and 1 keep full size; any other position scales by alpha.
        final float scale = (position == 0 || position == 1) ? 1f : alpha;
        view.setScaleX(scale);
        view.setScaleY(scale);
    }

    private void setRotation(View view, float position, float alpha){
        // Position 0.25 gives (0.75 + 1) times -180, or -315 degrees. Position -0.25 gives 315,
        // and position 0 gives 360, a full turn that looks flat.
        float rotation = (alpha + 1) * (position > 0 ? -180 : 180);
        view.setRotationY(rotation);
    }
}
