/*
 * Paints a slide background onto an Android Canvas over the page rectangle taken from the slide
 * show, choosing the drawing by the fill type of this shape's Fill. Type 0 paints a solid colour,
 * 1 and 2 tile a picture, 3 stretches a picture, and 7 draws horizontal bands of fading alpha; any
 * other type is only logged. A colour scheme stored by setColorScheme can replace the solid colour
 * in case 0.
 */
package org.apache.poi.hslf.model;

import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

import com.qo.android.utils.ImageUtil;
import com.qo.logger.Log;

import org.apache.poi.ddf.EscherContainerRecord;
import org.apache.poi.hslf.blip.Bitmap;
import org.apache.poi.hslf.model.textproperties.BitmapInputStreamProvider;
import org.apache.poi.hslf.record.ColorSchemeAtom;
import org.apache.poi.hslf.usermodel.PictureData;

/**
 * This class represents background shape
 *
 */
public class Background extends Shape {

    /**
     * Set only through setColorScheme; while null, the solid fill keeps its own foreground colour.
     */
    private ColorSchemeAtom colorSchemeAtom = null;
    private boolean followMasterScheme;

    protected Background(EscherContainerRecord escherRecord, Shape parent) {
        super(escherRecord, parent);
    }

    @Override
    protected EscherContainerRecord createSpContainer(boolean isChild) {
        return null;
    }

    @Override
    public void draw(Canvas graphics) {
        Paint paint = new Paint();

        Fill f = getFill();
        RectF pg = getSheet().getSlideShow().getPageSize();

        // If the fill reports alpha 0 but the colour's own alpha byte is non-zero, full opacity is
        // used, so 0xFF336699 with fill alpha 0 gives alphaColor 255.
        int color = f.getForegroundColor();
        int alphaColor = f.getAlphaForegroundColor();
        int alphaFill = Color.alpha(color);
        if (alphaColor == 0 && alphaFill != 0) {
            alphaColor = 255;
        }

        PictureData data;
        switch (f.getFillType()) {
            case 0:
                // The scheme is consulted only when one is set, the foreground is not 0xFFFFFFFF
                // and the sheet does not follow the master scheme.
                if (colorSchemeAtom != null && color != -1 && !followMasterScheme) {
                    // take the background colour from the colour scheme
                    color = colorSchemeAtom.getBackgroundColourRGB();
                    // A scheme colour of 0 or 0x00FFFFFF falls back to the fill's foreground, as
                    // does one that would become opaque white.
                    if ((color != 0) && (color != 0x00FFFFFF)) {
                        // Blue and red trade places here: 0x000000FF with alphaColor 255 becomes
                        // 0xFFFF0000.
                        int argb = Color.argb(alphaColor, Color.blue(color), Color.green(color), Color.red(color));
                        if (argb == 0xffffffff) {
                            color = f.getForegroundColor();
                        }
                    } else {
                        color = f.getForegroundColor();
                    }
                }
               // The final colour gets the same blue/red swap and alpha, except opaque white,
               // which is kept as it is.
               if(color != 0xffffffff)
                   color = Color.argb(alphaColor, Color.blue(color), Color.green(color), Color.red(color));

                // white background by default
                paint.setColor(0xffffffff);
                graphics.drawRect(0, 0, pg.width(), pg.height(), paint);
                // A zero foreground leaves the page plain white; otherwise drawColor lays the
                // colour over the white rectangle.
                if (f.getForegroundColor() != 0) {
                    graphics.drawColor(color);
                }
                break;
            case 1:
            case 2:
                data = f.getPictureData();
                // Only Bitmap picture data is drawn; any other kind leaves the canvas unpainted.
                if ((data instanceof Bitmap)) {

                    try {
                        android.graphics.Bitmap img2 = null;
                        android.graphics.Bitmap img = BitmapFactory.decodeStream(data.getDataStream());
                        int w = img.getWidth();
                        int h = img.getHeight();
                        // An 8x8 image is replaced by a copy in which white pixels become light
                        // grey 0xffdcdcdc and every other pixel becomes white.
                        if(w == h && h == 8) {
                            img2 = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_4444);
                            //invert for white background
                            for (int x = 0; x < img.getWidth(); x++) {
                                for (int y = 0; y < img.getHeight(); y++) {
                                    int colorPix = img.getPixel(x, y);
                                    img2.setPixel(x, y, colorPix);
                                    if (colorPix == Color.WHITE)
                                        img2.setPixel(x, y, 0xffdcdcdc);
                                    else
                                        img2.setPixel(x, y, Color.WHITE);
                                }
                            }
                        }

                        BitmapDrawable bitmapDrawable = new BitmapDrawable(img2 == null ? img : img2);
                        bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

                        Rect bounds = new Rect();
                        // The page rectangle is rounded outward to whole pixels so the repeated
                        // tiles cover it completely.
                        pg.roundOut(bounds);
                        bitmapDrawable.setBounds(bounds);
                        bitmapDrawable.draw(graphics);
                    } catch (Throwable e) {
                        Log.error("Error drawing background:", e);
                    }
                }
                break;

            case 3:
                data = f.getPictureData();
                if ((data instanceof Bitmap)) {
                    try {
                        // picture scaled to the page width and stretched over the page
                        android.graphics.Bitmap img = ImageUtil.getScaledBitmap(null,
                                new BitmapInputStreamProvider(data), null, (int) pg.width(), 1.0f);
                        // The whole image is mapped onto the page rectangle, so its height is
                        // stretched to the page height.
                        Rect anchor = new Rect(0, 0, img.getWidth(), img.getHeight());
                        graphics.drawBitmap(img, anchor, pg, null);
                    } catch (Throwable e) {
                        Log.error("Error drawing background:", e);
                    }
                }
                break;

            case 7:
                // The body runs only when the foreground is not opaque white.
                if (color != 0xffffffff && (alphaColor != 0 || (color != 0xffffffff))) {
                    // Band height is page height over alphaColor: with alphaColor 255 and a
                    // 540-pixel page each band is about 2.12 pixels.
                    float line = pg.height() / alphaColor;

                    paint.setColor(0xffffffff);
                    graphics.drawRect(0, 0, pg.width(), pg.height(), paint);

                    color = Color.argb(alphaColor, Color.blue(color), Color.green(color), Color.red(color));

                    paint.setColor(color);

                    // horizontal bands with decreasing alpha
                    for (int i = alphaColor; i >= 0; i--) {
                        paint.setAlpha(i);
                        graphics.drawRect(0
                                , line * (alphaColor - i)
                                , pg.width()
                                , line * (alphaColor - i + 1)
                                , paint);
                    }
                }
                break;

            default:
                Log.warn("unsuported fill type: " + f.getFillType());
                break;
        }
    }

    /**
     * With followMasterScheme true the stored scheme is kept but not used for the solid fill.
     */
    public void setColorScheme(ColorSchemeAtom ca, boolean followMasterScheme) {
        this.colorSchemeAtom = ca;
        this.followMasterScheme = followMasterScheme;
    }
}
