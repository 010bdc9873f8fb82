/*
 * Runs ImgsToPdf.main end to end. Each test writes blank images into a fresh JUnit temp folder and
 * passes that folder as the first argument, with an optional grid as the second. It then reopens
 * the imgs-in-pdf.pdf written inside the folder and counts the embedded images on each page.
 * readPdf is only meaningful after main has run.
 */
package com.lanrovik.imgstopdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImgsToPdfTest {

    @TempDir
    Path dir;

    /**
     * Any name not ending in .png, in any case, is written as JPEG, so .jpeg and .JPG files hold
     * JPEG data. Parent folders are created first so nested names such as sub/deeper/e.jpeg can be
     * written.
     */
    private void writeImage(String name, int width, int height) throws IOException {
        File file = this.dir.resolve(name).toFile();
        file.getParentFile().mkdirs();
        String format = name.toLowerCase().endsWith(".png") ? "png" : "jpg";
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, file);
    }

    /** The embedded images of each page of the written PDF. */
    private List<List<PDImageXObject>> readPdf() throws IOException {
        List<List<PDImageXObject>> pages = new ArrayList<>();
        // load throws if main wrote no PDF, so a test that reaches here fails instead of seeing
        // zero pages.
        try (PDDocument pdf = PDDocument.load(this.dir.resolve("imgs-in-pdf.pdf").toFile())) {
            for (PDPage page : pdf.getPages()) {
                List<PDImageXObject> images = new ArrayList<>();
                // The cast assumes each XObject on a page is an image.
                for (COSName name : page.getResources().getXObjectNames()) {
                    images.add((PDImageXObject) page.getResources().getXObject(name));
                }
                pages.add(images);
            }
        }
        return pages;
    }

    @Test
    void defaultGridWalksFoldersAndPlacesSixImagesPerPage() throws IOException {
        // Seven images spread over three folder levels, with mixed-case extensions, give 6 + 1
        // images at the default six per page; notes.txt must not be counted.
        String[] names = {"a.png", "b.PNG", "sub/c.jpg", "sub/d.JPG", "sub/deeper/e.jpeg", "f.Jpeg", "g.png"};
        for (String name : names) {
            this.writeImage(name, 60, 40);
        }
        Files.writeString(this.dir.resolve("sub/notes.txt"), "not an image");

        ImgsToPdf.main(new String[] {this.dir.toString()});

        List<List<PDImageXObject>> pages = this.readPdf();
        assertEquals(2, pages.size());
        assertEquals(6, pages.get(0).size());
        assertEquals(1, pages.get(1).size());
    }

    @Test
    void gridArgumentSetsImagesPerPage() throws IOException {
        for (int i = 0; i < 5; i++) {
            this.writeImage(i + ".png", 60, 40);
        }

        // A "1 x 3" grid puts three images on a page, so five images split 3 + 2.
        ImgsToPdf.main(new String[] {this.dir.toString(), "1 x 3"});

        List<List<PDImageXObject>> pages = this.readPdf();
        assertEquals(2, pages.size());
        assertEquals(3, pages.get(0).size());
        assertEquals(2, pages.get(1).size());
    }

    @Test
    void badArgumentsAndMissingFolderWriteNoPdf() throws IOException {
        this.writeImage("a.png", 60, 40);
        Path pdf = this.dir.resolve("imgs-in-pdf.pdf");

        // Both a non-numeric grid and a third argument must end the run before any PDF is written.
        ImgsToPdf.main(new String[] {this.dir.toString(), "a x b"});
        assertFalse(Files.exists(pdf));

        ImgsToPdf.main(new String[] {this.dir.toString(), "2 x 2", "extra"});
        assertFalse(Files.exists(pdf));

        Path missing = this.dir.resolve("missing");
        ImgsToPdf.main(new String[] {missing.toString()});
        // A missing input folder must not be created as a side effect.
        assertFalse(Files.exists(missing));
    }

    @Test
    void largeImageIsDownscaledToAtMostTwoAndAHalfCells() throws IOException {
        this.writeImage("big.png", 4000, 1000);
        this.writeImage("small.png", 100, 50);

        ImgsToPdf.main(new String[] {this.dir.toString()});

        // A default 3 x 2 cell on A4 is about 272.6 x 260.6 points.
        for (PDImageXObject image : this.readPdf().get(0)) {
            assertTrue(image.getWidth() <= 2.5 * 272.6 && image.getHeight() <= 2.5 * 260.6,
                    image.getWidth() + " x " + image.getHeight());
            // 2.5 × 272.6 = 681.5 points, so 4000 × 1000 is expected to shrink to width 681, while
            // the 100 × 50 image stays at width 100.
            assertTrue(image.getWidth() == 100 || image.getWidth() == 681, "width " + image.getWidth());
        }
    }
}
