/*
 * Checks AssetsLoader against assets stored in the engine's format. It covers decoding into the
 * cache dir and image loading into int[][] arrays, where row 0 is {width, height} and row 1 is the
 * ABGR pixels. It also covers texture and font atlases delivered asynchronously to the game's
 * side, and the GL texture pool.
 */
package com.dratatec.ownengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Typeface;

import com.dratatec.ownengine.io.AssetsLoader;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/**
 * The test assets are stored in the engine's format: "song.mp3" as jfe9.ogm, "ui/icon.png" (a 4x2
 * image of ARGB 0xFF112233) as l_/abc_5fe.oga, and the build makes "font.ttf" as 8fek.ogf.
 */
public class AssetsTest extends EngineTest {
    private AssetsLoader assets;

    @Before
    public void loader() {
        assets = AssetsLoader.getInstance();
    }

    @Test
    public void getFullPathForDocDecodesTheAssetIntoTheCache() throws Exception {
        // The decoded copy is written under the cache dir, and a name with no stored asset gives
        // null.
        String path = assets.getFullPathForDoc("song.mp3");
        assertTrue(path.startsWith(activity.getCacheDir().getAbsolutePath()));
        assertEquals("engine asset: song\n", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
        assertNull(assets.getFullPathForDoc("missing.mp3"));
    }

    @Test
    public void aNameInAFolderAndStartingWithTheShiftedUnderscoreIsFound() {
        assertTrue(new File(assets.getFullPathForDoc("ui/icon.png")).isFile());
        // The stored folder name is kept as a subfolder of the cache dir.
        assertTrue(new File(activity.getCacheDir(), "l_").isDirectory());
    }

    @Test
    public void imagesLoadAsABGRPixels() {
        // The surrounding spaces are trimmed, so this loads ui/icon.png.
        int[][] plain = assets.loadImage(" ui/icon.png ");
        assertArrayEquals(new int[] {4, 2}, plain[0]);
        // ARGB 0xFF112233 comes out as 0xFF332211: red and blue swap places. Index 7 is the last
        // of the 4x2 = 8 pixels.
        assertEquals(0xFF332211, plain[1][7]);
        // Scaling by 0.5 on both axes turns the 4x2 image into a 2x1 one.
        int[][] scaled = assets.loadImage("ui/icon.png", 0.5f, 0.5f);
        assertArrayEquals(new int[] {2, 1}, scaled[0]);
        assertEquals(0xFF332211, scaled[1][1]);
        assertNull(assets.loadImage("missing.png"));

        Bitmap bitmap = assets.loadImageBmp("ui/icon.png");
        assertEquals(0xFF112233, bitmap.getPixel(0, 0));
        // convertBmp gives the same pixels as loadImage and recycles the bitmap it was given.
        assertArrayEquals(plain[1], assets.convertBmp(bitmap)[1]);
        assertTrue(bitmap.isRecycled());

        Bitmap alpha = Bitmap.createBitmap(2, 1, Bitmap.Config.ALPHA_8);
        alpha.setPixel(1, 0, 0x40000000);
        // In an ALPHA_8 bitmap, the zero-alpha pixel gives 0 and the pixel with alpha 0x40 gives
        // 0xFF0000FF.
        assertArrayEquals(new int[] {0, 0xFF0000FF}, assets.convertToArrInt(alpha)[1]);
    }

    @Test
    public void textureAtlasImagesReachTheGameInOrderThenDone() {
        // Each image is reported under atlas id 5, in order, with null data for the missing image,
        // then a single all-done call follows.
        assets.createTextureAsync(5, new String[] {"ui/icon.png", "missing.png"});
        Object[] first = await("finishLoadOneImageAtlas");
        assertEquals(5, first[1]);
        assertArrayEquals(new int[] {4, 2}, ((int[][]) first[2])[0]);
        assertNull(await("finishLoadOneImageAtlas")[2]);
        assertEquals(5, await("finishLoadAllImageAtlas")[1]);
    }

    @Test
    public void fontAtlasReachesTheGameWithAGlyphRectPerCharacter() {
        assets.createTTFAsync(2, "font.ttf");
        Object[] atlas = await("finishLoadAtlas");
        int[][] bitmap = (int[][]) atlas[2];
        int[][] glyphs = (int[][]) atlas[3];
        assertArrayEquals(new int[] {1024, 1024}, bitmap[0]);
        // There is one {x, y, w, h} rect per character from code 32 on, so 'A' sits at 'A' - 32.
        // The 1024x1024 bitmap is row-major, so pixel (x, y) is at y * 1024 + x.
        assertEquals(96, glyphs.length);
        int[] a = glyphs['A' - 32];
        int drawn = 0;
        for (int y = a[1]; y < a[1] + a[3]; y++)
            for (int x = a[0]; x < a[0] + a[2]; x++)
                if (bitmap[1][y * 1024 + x] == 0xFF0000FF) drawn++;
        assertTrue(drawn > 50);

        // A font that cannot be found still answers finishLoadAtlas with its id.
        assets.createTTFAsync(3, "missing.ttf");
        assertEquals(3, await("finishLoadAtlas")[1]);
    }

    @Test
    public void getImageForKeepsTheGlyphsAlphaInTheTopByte() {
        Typeface font = Typeface.createFromFile(assets.getFullPathForDoc("font.ttf"));
        int[][] image = assets.getImageFor(font, 40, 'A');
        // The glyph image is as tall as the requested size, 40. Every pixel's low 24 bits are 0xFF
        // and the glyph's coverage sits in the top byte.
        assertEquals(40, image[0][1]);
        int opaque = 0;
        for (int pixel : image[1]) {
            assertEquals(0xFF, pixel & 0xFFFFFF);
            if (pixel >>> 24 == 0xFF) opaque++;
        }
        assertTrue(opaque > 50);
    }

    @Test
    public void loadImageGLUploadsEachImageOnce() {
        int[] texture = assets.loadImageGL("ui/icon.png");
        assertEquals(4, texture[1]);
        assertEquals(2, texture[2]);
        // A second load returns the same pooled {id, width, height} array, not a new upload.
        assertSame(texture, assets.loadImageGL("ui/icon.png"));
    }
}
