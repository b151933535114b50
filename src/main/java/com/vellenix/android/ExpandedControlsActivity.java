/*
 * A Cast expanded-controls screen that adds the app's menu with a Cast route button. The
 * superclass fills the menu first, the menu resource is then inflated, the media route button is
 * attached to its item, and returning true shows the menu.
 */
package com.vellenix.android;

import android.view.Menu;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;

public final class ExpandedControlsActivity extends ExpandedControllerActivity {
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        this.getMenuInflater().inflate(ResourceIdsC.expandedControls, menu);
        CastButtonFactory.setUpMediaRouteButton(this, menu, ViewIds.mediaRouteMenuItem);
        return true;
    }
}
