/*
 * Draws a black crosshair over its drawing area: thin lines spanning the full width and height
 * through the centre, and four thick arms that start a gap away from the centre and run outward.
 */
package com.jalvaren.help911.ui.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.jalvaren.help911.util.Utils;

public class CrosshairView extends View {

	private static final int thickWidth = 6, thinWidth = 2;
	private final Paint thinLine = new Paint();
	private final Paint thickLine = new Paint();
	private Integer offset;
	private Integer crosshairLength; 
	
	public CrosshairView(Context context) {
		super(context);
		init(context);
	}
	
	public CrosshairView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		thinLine.setColor(Color.BLACK);
		thinLine.setStrokeWidth(thinWidth);
		
		thickLine.setColor(Color.BLACK);
		thickLine.setStrokeWidth(thickWidth);
		
		if (offset == null) {
			// The gap from the centre and the arm length are set to 22 dp and 50 dp, rounded to
			// pixels.
			offset = Math.round(Utils.dipToPixels(22f, context));
		}
		
		if (crosshairLength == null) {
			crosshairLength = Math.round(Utils.dipToPixels(50f, context));
		}
		
		
	}

	@Override
	protected void onDraw(Canvas canvas) {		
		// Sizes come from the canvas clip bounds, not the view's measured size.
		Rect r = canvas.getClipBounds();
		int width = r.width();
		int height = r.height();
		
		// With a 400 by 600 pixel clip, offset 44 and arm length 100, the centre is (200, 300);
		// the left arm runs from x 56 to 156 and the top arm from y 156 to 256.
		int centerX = width/2, centerY = height/2;
		
		// horizontal
		canvas.drawLine(0, centerY, width, centerY, thinLine);
		
		// vertical
		canvas.drawLine(centerX, 0, centerX, height, thinLine);
		
		
		// left
		canvas.drawLine(centerX-offset-crosshairLength, centerY, 
				centerX-offset, 
				centerY, thickLine);
		
		// right
		canvas.drawLine(centerX+offset, centerY, 
				centerX+offset+crosshairLength, 
				centerY, thickLine);
		
		// top
		canvas.drawLine(centerX, centerY-offset-crosshairLength, 
				centerX, 
				centerY-offset, thickLine);
		
		// bottom
		canvas.drawLine(centerX, centerY+offset, 
				centerX, 
				centerY+offset+crosshairLength, thickLine);
    }

}
