// Stand-in for the Cocos2d-x engine's GL view: not the real engine, no GL rendering. It fills its
// area with one plain colour where the game would draw.
package org.cocos2dx.lib;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * A plain View here; the engine's own class extends GLSurfaceView.
 */
public class Cocos2dxGLSurfaceView extends View {

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0x2e, 0x7d, 0x32));
    }
}
