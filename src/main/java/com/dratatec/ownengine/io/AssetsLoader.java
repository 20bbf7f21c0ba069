/*
 * Turns the asset names the game uses into decoded bitmaps, font atlases and pixel arrays for
 * native code. getFile maps a logical path to a stored asset name, XORs its bytes with 0x7F into
 * the cache directory and returns that path; the image and font loaders decode from there. Results
 * leave as int[2][] arrays, {width, height} followed by the pixels, and are either passed to
 * OwnGameController.Instance callbacks from worker threads or returned to the caller. Initialize
 * must run before getInstance, which otherwise returns null; it also sets up the background music
 * player.
 */
package com.dratatec.ownengine.io;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.annotation.Keep;
import android.text.TextPaint;

import com.dratatec.ownengine.OwnActivity;
import com.dratatec.ownengine.OwnGameController;
import com.dratatec.ownengine.sound.OwnBGMPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;

@Keep
public class AssetsLoader {
    /**
     * Replaced on every Initialize call.
     */
    private static AssetsLoader Instance;
    private OwnActivity activity;
    private AssetManager assetManager;

    public static void Initialize(OwnActivity activity) {
        Instance = new AssetsLoader(activity);
    }

    /**
     * Under base, creates the mangled directory for each path segment except the last, parents
     * first, so a single-level mkdir is enough; for "fonts/main.ttf" only base + "/" +
     * enkripName("fonts") is made.
     */
    private void dirChecker(String base, String s) {
        String dir = "";
        String[] temp = s.split("/");
        for (int i = 0; i < temp.length - 1; i++) {
            dir += "/" + enkripName(temp[i]);
            File f = new File(base + dir);
            if (!f.isDirectory()) {
                f.mkdir();
            }
        }
    }

    /**
     * Builds a 64-character table (a-z, A-Z, 0-9, space, underscore) and replaces each character
     * with the one 9 places earlier, wrapping round, while keeping '/' as it is. For "icon": i (8)
     * goes to 63 '_', c (2) to 57 '5', o (14) to 5 'f' and n (13) to 4 'e', giving "_5fe", which
     * becomes "abc_5fe" because it starts with '_'. A character missing from the table has index
     * -1 and always becomes '2'; an empty input makes the final charAt(0) throw.
     */
    private String enkripName(String in) {
        String table = "";

        for (int i = 97; i <= 122; i++) table += (char) i;
        for (int i = 65; i <= 90; i++) table += (char) i;
        for (int i = 48; i <= 57; i++) table += (char) i;
        table += " ";
        table += "_";

        char[] chr = new char[table.length()];

        for (int i = 0; i < table.length(); i++) {
            chr[i] = table.charAt(i);
        }

        String hasil = "";
        for (int i = 0; i < in.length(); i++) {
            char t = in.charAt(i);

            if (t != '/')
            {
                int pos = table.indexOf(t);
                pos -= 9;

                if (pos < 0) pos += table.length();

                // A segment that would start with '_' after a '/' gets "abc" in front; the first
                // segment is handled after the loop.
                if (i != 0) if (in.charAt(i - 1) == '/') if (table.charAt(pos) == '_') hasil += "abc";

                hasil += table.charAt(pos);

            } else {
                hasil += "/";
            }
        }

        if (hasil.charAt(0) == '_') hasil = "abc" + hasil;

        return hasil;
    }

    /**
     * Returns the absolute cache path of the decoded copy, or null if anything throws, and
     * rewrites the copy on every call. The name is split at its first '.', so "a.b.png" has
     * extension "b.png" and falls to "ogt", while a name with no '.' throws and yields null.
     */
    private String getFile(String fileName) {
        try {
            String path = activity.getCacheDir().getAbsolutePath();
            dirChecker(path, fileName);

            int leftExt = fileName.indexOf('.');

            String ext = fileName.substring(leftExt + 1);
            String constName = fileName.substring(0, leftExt);

            String kompres = "ogt";

            // The stored extension depends only on the category: images, audio, fonts or anything
            // else.
            if (ext.compareTo("jpg") == 0 || ext.compareTo("png") == 0)
                kompres = "oga";
            else if (ext.compareTo("mp3") == 0 || ext.compareTo("ogg") == 0)
                kompres = "ogm";
            else if (ext.compareTo("ttf") == 0 || ext.compareTo("TTF") == 0 || ext.compareTo("otf") == 0)
                kompres = "ogf";

            // constName still holds the directory part and enkripName keeps its '/' separators, so
            // the cache path lands inside the directories dirChecker made.
            constName = enkripName(constName) + "." + kompres;

            InputStream is = activity.getAssets().open(constName);
            path += "/" + constName;
            FileOutputStream fos = new FileOutputStream(new File(path));

            byte[] buffer = new byte[1024];
            int count = is.read(buffer);
            // Only the count bytes actually read are transformed and written; the loop stops when
            // read returns -1 at the end of the stream.
            while (count > 0) {
                for (int i = 0; i < count; i++) {
                    buffer[i] ^= 0x7F;
                }
                fos.write(buffer, 0, count);
                count = is.read(buffer);
            }

            fos.flush();
            fos.close();
            is.close();

            return path;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private AssetsLoader(OwnActivity activity) {
        this.activity = activity;
        assetManager = activity.getAssets();
        // Constructing the loader also initialises OwnBGMPlayer with the same AssetManager.
        OwnBGMPlayer.initialize(assetManager,activity);

    }

    public static AssetsLoader getInstance() {
        return Instance;
    }

    /**
     * Renders ASCII 32 to 126 plus character 0 into a square alpha atlas of equal cells and
     * reports it through finishLoadAtlas with a 96-entry glyph table; it returns false and reports
     * nothing when the cell size falls outside 30 to 180.
     */
    private boolean load(Typeface typeface, int textsize, int padX, int padY, int idAtlas) {
        float advances[] = new float[96];
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(textsize);
        paint.setColor(0xffffffff);
        paint.setTypeface(typeface);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // The line height spans the top to the bottom of the font metrics, rounded up.
        float lineheight = (float) Math.ceil(Math.abs(fm.bottom) + Math.abs(fm.top));
        float ascent = (float) Math.ceil(Math.abs(fm.ascent));
        float descent = (float) Math.ceil(Math.abs(fm.descent));

        // get the advances
        int xoff = 0;
        float currentAdvance = 0;
        char[] c = new char[2];
        float[] widths = new float[2];
        // advances[0..94] hold the 95 printable characters; index 95, filled after the loop, holds
        // character 0.
        for (char j = 32; j <= 126; j++) {
            c[0] = j;
            paint.getTextWidths(c, 0, 1, widths);
            advances[xoff] = widths[0];
            if (advances[xoff] > currentAdvance) {
                currentAdvance = advances[xoff];
            }
            xoff++;
        }
        c[0] = 0;
        paint.getTextWidths(c, 0, 1, widths);
        advances[xoff] = widths[0];
        if (advances[xoff] > currentAdvance) {
            currentAdvance = advances[xoff];
        }


        // get the maximum word size
        int w =  (int) currentAdvance + 2 * padX;
        int h = (int) lineheight + 2 * padY;
        int maxWordSize = w > h ? w : h;
        int textW = 0, textH = 0;
        // be reasonable
        if (maxWordSize < 30 || maxWordSize > 180) {
            return false;
        }
        // determine texture size based on max font size
        if (maxWordSize <= 24) {
            textW = textH = 256;
        } else if (maxWordSize <= 40) {
            textW = textH = 512;
        } else if (maxWordSize <= 80) {
            textW = textH = 1024;
        } else {
            textW = textH = 2048;
        }

        // create an empty bitmap (alpha only texture)
        Bitmap bitmap = Bitmap.createBitmap(textW, textH, Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(bitmap);
        bitmap.eraseColor(0x00000000);

        // render each of the characters to the canvas (ie. build the font map)
        xoff = padX;
        // The baseline sits descent plus padY above the bottom of each row of cells, so descenders
        // stay inside the cell.
        float yoff = h-1-descent-padY;
        float currentX = xoff, currentY = yoff;
        // With padding 0, a widest advance of 35 and a line height of 47, w is 35, h is 47 and the
        // texture is 1024 square; a row wraps after 29 cells because 29 * 35 = 1015 leaves no room
        // for a 30th.
        for (char j = 32; j <= 126; j++) {
            c[0] = j;
            canvas.drawText(c, 0, 1, currentX, currentY, paint);
            currentX += w ;
            if (currentX+w-xoff > textW) {
                currentY += h;
                currentX = xoff;
            }
        }

        c[0] = 0;
        // Character 0 goes into the cell after '~', matching glyph index 95.
        canvas.drawText(c, 0, 1, currentX, currentY, paint);

        // Glyph j is {x, y, advance, h - 2} for cell j, walked with the same wrap rule as the
        // drawing loop; x and y are the unpadded cell origins.
        int[][] glyphs = new int[96][];
        currentX = 0;
        currentY = 0;
        for (char j = 0; j < 96; j++) {
            glyphs[j] = new int[] {(int) currentX, (int) currentY, (int) advances[j],h-2};
            currentX += w;
            if (currentX + w > textW) {
                currentY += h;
                currentX = 0;
            }
        }

        // convertToArrInt turns the alpha bitmap into 0 or 0xFF0000FF per pixel before the
        // callback.
        OwnGameController.Instance.finishLoadAtlas(idAtlas,convertToArrInt(bitmap),glyphs);
        return true;
    }

    /**
     * Converts an ARGB bitmap to {width, height} plus pixels with red and blue swapped, so
     * 0x80FF2010 becomes 0x801020FF, which read as little-endian bytes is R, G, B, A. Recycles the
     * input; returns null if anything throws.
     */
    public int[][] convertBmp(Bitmap in) {
        int[][] pixData = null;

        try {

            int width = in.getWidth();
            int height = in.getHeight();
            int[] arrPixel = new int[width * height];
            in.getPixels(arrPixel, 0, width, 0, 0, width, height);
            for (int i = 0; i < arrPixel.length; i++) {
                arrPixel[i] =
                    (((arrPixel[i] >> 24) & 0xFF) << 24 )
                    |    
                    (
                        (((arrPixel[i] >> 16) & 0xFF) ) |
                        ((((arrPixel[i] >> 8) & 0xFF) ) << 8 )    |       
                         (((arrPixel[i] ) & 0xFF) << 16 )
                    ) ;
            }
            pixData = new int[2][];
            pixData[0] = new int[]{width, height};
            pixData[1] = arrPixel;

            // The bitmap is unusable after this, so callers must not touch it again.
            in.recycle();
        } catch (Exception e) {

        }

        return pixData;
    }

    /**
     * Expects an ALPHA_8 bitmap, read through getPixels as one byte per pixel; any nonzero alpha
     * becomes fully opaque, so antialiased edges turn hard.
     */
    public int[][] convertToArrInt(Bitmap in) {
        int width = in.getWidth();
        int height = in.getHeight();
        int[][] res = new int[2][];
        res[0] = new int[] {width, height};

        int[] pix = new int[width*height];

        byte[] bytePix = getPixels(in);

        for (int i = 0; i < pix.length; i++) {
            pix[i] = (bytePix[i] != 0? 0xff: 0)
                    |((bytePix[i] != 0? 0xff: 0) << 24);
        }
        res[1] = pix;
        return res;
    }

    /**
     * The buffer receives the raw pixel bytes row by row, including any row padding, and its
     * backing array is returned.
     */
    public byte[] getPixels(Bitmap bmp) {
        ByteBuffer buffer = ByteBuffer.allocate(bmp.getRowBytes() * bmp.getHeight());
        bmp.copyPixelsToBuffer(buffer);
        return buffer.array();
    }

    /**
     * Builds a size-40, unpadded atlas on a new thread; if load rejects the cell size, no callback
     * is made.
     */
    public void createTTFAsync(final int idAtlas, final String filePath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // If getFile fails it returns null; a missing or unreadable font falls back to the
                // default typeface, so the atlas is still reported.
                Typeface tf = Typeface.DEFAULT;
                try {
                    tf = Typeface.createFromFile(getFile(filePath));
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                AssetsLoader.this.load(tf,40,0,0,idAtlas);
            }
        }).start();
    }

    /**
     * On a new thread, reports each file's pixels to native code in array order, then makes one
     * final call for the atlas; a file that fails to load is passed as null.
     */
    public void createTextureAsync(final int idAtlas, final String[] filePaths) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < filePaths.length; i++) {
                    OwnGameController.Instance.finishLoadOneImageAtlas(idAtlas,AssetsLoader.this.loadImage(filePaths[i]));
                }
                OwnGameController.Instance.finishLoadAllImageAtlas(idAtlas);
            }
        }).start();
    }


    public void loadImageAsync(final String fileName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
            }
        }).start();
    }

    /**
     * Gives the cache path of the processed copy, or null on failure.
     */
    public String getFullPathForDoc(String fileName) {
        return getFile(fileName);
    }


    /**
     * Renders one character into a fontSize-high alpha bitmap. getPixels gives the alpha in the
     * top byte; the low byte is set to 0xFF.
     */
    public int[][] getImageFor(Typeface tf, int fontSize, char a) {
        TextPaint paint = new TextPaint();
        paint.setTypeface(tf);
        paint.setTextSize(fontSize);
        paint.setColor(0xFF0000);
        paint.setAlpha(255);
        paint.setTextAlign(Paint.Align.LEFT);
        // The width is truncated, so a character that measures under one pixel makes createBitmap
        // throw.
        int width = (int) (paint.measureText(""+a)); // round
        int height = fontSize;
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(image);
        // Putting the baseline at fontSize minus the descent keeps descenders inside the
        // fontSize-high bitmap.
        canvas.drawText(""+a, 0, fontSize - paint.getFontMetrics().descent, paint);


        int[][] res =  new int[2][];
        res[0] =  new int[]{width,height};
        res[1] = new int[width*height];
        image.getPixels(res[1],0,width,0,0,width,height);
        for (int i = 0; i < res[1].length; i++) {
            res[1][i] = (res[1][i] & 0xFF000000) | 0xFF;
        }
        return res;
    }

    public int[] loadImageGL(String image) {
        return OwnGLTexturePool.getInstance().loadTexture(image);
    }

    /**
     * The caller owns the returned bitmap, which is null when the file cannot be read or decoded.
     */
    public Bitmap loadImageBmp(String image) {
        Bitmap imData = null;
        try {
            imData = BitmapFactory.decodeFile(getFile(image));
        } catch (Exception e) {

        }
        return imData;
    }

    /**
     * Scales the decoded image by xScale and yScale with filtering, then applies the same red-blue
     * swap as convertBmp; a 200x100 image with scales 0.5 and 1 comes out 100x100. Returns null on
     * any failure, including a null cache path.
     */
    public int[][] loadImage(String fileName, float xScale, float yScale) {
        // Whitespace is stripped first because space is a table character and would change the
        // stored name.
        fileName = fileName.trim();
        int[][] pixData = null;

        try {

            Bitmap btm = BitmapFactory.decodeFile(getFile(fileName));
            Matrix matrix = new Matrix();

            matrix.preScale(xScale,yScale);
            Bitmap decoded = btm;
            // createBitmap may return the source itself for an identity transform, so the original
            // is recycled only when a new bitmap comes back.
            btm = Bitmap.createBitmap(btm, 0, 0, btm.getWidth(), btm.getHeight(), matrix, true);
            if (btm != decoded) decoded.recycle();

            int width = btm.getWidth();
            int height = btm.getHeight();
            int[] arrPixel = new int[width * height];
            btm.getPixels(arrPixel, 0, width, 0, 0, width, height);

            for (int i = 0; i < arrPixel.length; i++) {

                arrPixel[i] =
                        (((arrPixel[i] >> 24) & 0xFF) << 24 )
                                |
                                (
                                        (((arrPixel[i] >> 16) & 0xFF) ) |
                                                ((((arrPixel[i] >> 8) & 0xFF) ) << 8 )    |
                                                (((arrPixel[i] ) & 0xFF) << 16 )
                                ) ;
            }
            pixData = new int[2][];
            pixData[0] = new int[]{width, height};
            pixData[1] = arrPixel;

            btm.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return pixData;
    }

    /**
     * Same as the scaled overload, without the resize step.
     */
    public int[][] loadImage(String fileName) {
        fileName = fileName.trim();
        int[][] pixData = null;

        try {
            Bitmap btm = BitmapFactory.decodeFile(getFile(fileName));

            int width = btm.getWidth();
            int height = btm.getHeight();
            int[] arrPixel = new int[width * height];
            btm.getPixels(arrPixel, 0, width, 0, 0, width, height);

            for (int i = 0; i < arrPixel.length; i++) {
                arrPixel[i] =
                        (((arrPixel[i] >> 24) & 0xFF) << 24 )
                                |
                                (
                                        (((arrPixel[i] >> 16) & 0xFF) ) |
                                                ((((arrPixel[i] >> 8) & 0xFF) ) << 8 )    |
                                                (((arrPixel[i] ) & 0xFF) << 16 )
                                ) ;
            }
            pixData = new int[2][];
            pixData[0] = new int[]{width, height};
            pixData[1] = arrPixel;

            btm.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return pixData;
    }
}
