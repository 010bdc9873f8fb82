package com.lanrovik.imgstopdf;

import com.lanrovik.imgstopdf.exception.NonRecoverableException;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.imgscalr.Scalr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes a folder with images (supported image types are JPG and PNG), resizes
 * and arranges the images on A4 pages in an x x y grid. Further prints them in
 * a pdf file which is saved to the input folder.
 * 
 * USAGE: java -jar imgstopdf-1.0.0.jar "<argument-1>" "<argument-2>"
 * <argument-1>: Path to image folder. Supported image types are JPG and PNG
 * <argument-2>: Optional grid size of form rows x cols, e.g. 4 x 3. If omitted default 3 x 2 is used. 
 * 
 */
public class ImgsToPdf {
    
    private static final Logger log = LoggerFactory.getLogger(ImgsToPdf.class);
    
    private static final String DEFAULT_PDF_NAME = "imgs-in-pdf.pdf";
    
    // Arrangement of images within an A4 (210 x 297 mm) page
    private int rows;
    private int cols;
    
    private float pageMargin = 20;
    private float spacing = 10;
    
    // Images larger than this factor times the maximum image size are downscaled when loaded.
    private float resizeFactor = 2.5f;
    
    private float maxImgWidth;
    private float maxImgHeight;
    
    public static void printUsage() {
        log.info("\n\nUSAGE: java -jar imgstopdf-1.0.0.jar \"<argument-1>\" \"<argument-2>\"\n"
                + "<argument-1>: Path to image folder. Supported image types are JPG and PNG\n"
                + "<argument-2>: Optional grid size of form rows x cols, e.g. 4 x 3. If omitted default 3 x 2 is used. ");
    }

    
    public static void main(String[] args) {
        
        try {
            
            if (args.length < 1 || args.length > 2) {
                ImgsToPdf.printUsage();
                return;
            }
            
            ImgsToPdf imgsToPdf;
            
            if (args.length == 2) {
                // The split only matches a lowercase x. Input without one leaves nums with a
                // single element, and the outer catch logs that error.
                String[] nums = args[1].split("x");
                try {
                    int rows = Integer.valueOf(nums[0].trim());
                    int cols = Integer.valueOf(nums[1].trim());
                    imgsToPdf = new ImgsToPdf(rows, cols);
                } catch (NumberFormatException e) {
                    log.error("Invalid grid size");
                    return;
                }
            } else {
                imgsToPdf = new ImgsToPdf();
            }
            
            // This must run after the grid is set and before images are loaded, because
            // resizeImage and createPdf read the cell size.
            imgsToPdf.initMaxImageSize();
            
            List<String> imgsPaths = imgsToPdf.readImgs(args[0]);
            
            String pdfName = args[0] + "/" + ImgsToPdf.DEFAULT_PDF_NAME;
           
            imgsToPdf.createPdf(pdfName, imgsPaths);
            
            
        } catch (NonRecoverableException e) { // Don't exit
            log.error(e.getMessage(), e.getCause());
        } catch (Exception e) { // Don't exit
            log.error("An error occured", e);
        }
    }
    
    private ImgsToPdf() {
        this(3, 2);
    }
    
    private ImgsToPdf(int rows, int cols) {
        this.rows = rows;
        this.cols = cols;
    }
    
    
    private void initMaxImageSize() {
        
        PDPage pdPage = new PDPage(PDRectangle.A4);
        
        float width = pdPage.getMediaBox().getWidth();
        float height = pdPage.getMediaBox().getHeight();

        // The media box is in PDF points, so margin and spacing are points, not mm. For the
        // default 3 x 2 grid on A4 (595.27 x 841.89 pt), a cell is (595.27 - 40 - 10) / 2 ≈ 272.6
        // wide and (841.89 - 40 - 20) / 3 ≈ 260.6 high.
        this.maxImgWidth = (width - 2 * this.pageMargin - (this.cols - 1) * this.spacing) / this.cols;
        this.maxImgHeight = (height - 2 * this.pageMargin - (this.rows - 1) * this.spacing) / this.rows;
    }
    
    /**
     * Walks recursively into a directory given by the path argument
     * and returns the paths of the supported image files.
     */
    private List<String> readImgs(String path) {
        
        final List<String> imgsPaths = new ArrayList<>();
        
        FileVisitor<Path> fileVisitor = new SimpleFileVisitor<Path>() {
            
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                
                // Lowercasing makes the extension match case-insensitive.
                String fileName = file.getFileName().toString().toLowerCase();
                if (fileName.endsWith(".jpg") ||
                    fileName.endsWith(".jpeg") ||
                    fileName.endsWith(".png")) {
                    log.info("Found supported image {}", file.toString());
                    // Images are kept in the order the walk yields them, which is not sorted.
                    imgsPaths.add(file.toString());
                }
                return FileVisitResult.CONTINUE;
            }
        };

        try {
            Files.walkFileTree(Paths.get(path), fileVisitor);
        } catch (IOException e) {
            throw new NonRecoverableException("Failed to read images", e);
        }
        
        return imgsPaths;
    }
    
    /**
     * Open all images, resize them and draw them on corresponding pdf page.
     * Then save the cached resources to a pdf file with a given name. 
     * See default name as a class constant. 
     */
    private void createPdf(String pdfName, List<String> imgsPaths) {
        
        try (PDDocument pdDocument = new PDDocument()) {
            
            for (int i = 0; i < imgsPaths.size(); i++) {
            
                log.info("Processing image {} of {}", i + 1, imgsPaths.size());

                BufferedImage bi = this.resizeImage(imgsPaths.get(i), this.resizeFactor); // Load and resize image
                
                // LosslessFactory embeds pixels losslessly, so JPEGs are re-encoded rather than
                // copied.
                PDImageXObject pdImage = LosslessFactory.createFromImage(pdDocument, bi);
                
                // A new page starts every rows * cols images, so the page index computed next
                // always points at a page that already exists.
                if (i % (this.rows * this.cols) == 0) {
                    pdDocument.addPage(new PDPage(PDRectangle.A4));
                }

                PDPage pdPage = pdDocument.getPage(i / (this.rows * this.cols));
                
                // APPEND keeps the images already drawn on this page. The final flag compresses
                // the stream.
                try (PDPageContentStream contentStream = new PDPageContentStream(pdDocument,
                        pdPage, PDPageContentStream.AppendMode.APPEND, true)) {
                
                    // This gives the right column across pages because rows * cols is a multiple
                    // of cols.
                    int col = i % this.cols;
                    int row = i % (this.rows * this.cols) / this.cols;

                    float scaleWidth = this.maxImgWidth / pdImage.getWidth();
                    float scaleHeight = this.maxImgHeight / pdImage.getHeight();
                    // The scale is capped at 1, so images are only shrunk to fit a cell and never
                    // enlarged.
                    float scale = Math.min(scaleWidth < 1 ? scaleWidth : 1, scaleHeight < 1 ? scaleHeight : 1);

                    float imgWidth = pdImage.getWidth() * scale;
                    float imgHeight = pdImage.getHeight() * scale;

                    float x = this.pageMargin + (this.spacing + this.maxImgWidth) * col + (this.maxImgWidth - imgWidth) / 2;
                    // PDF y grows upward from the bottom-left corner, so row 0 is flipped to the
                    // top cell; each image is centred in its cell.
                    float y = this.pageMargin + (this.spacing + this.maxImgHeight) * (this.rows - 1 - row) + (this.maxImgHeight - imgHeight) / 2;

                    contentStream.drawImage(pdImage, x, y, imgWidth, imgHeight);
                }
            }
            // The file is written only after every image is placed, so any earlier failure leaves
            // no PDF.
            pdDocument.save(pdfName);
            
        } catch (IOException e) {
            throw new NonRecoverableException("Failed to create PDF", e);
        }
    }
    
    /**
     * Loads an image and downscales it if it exceeds the maximum image size
     * multiplied by the given factor.
     */
    private BufferedImage resizeImage(String path, float factor) {
        try {
            BufferedImage img = ImageIO.read(new File(path));
            
            int width = img.getWidth();
            int height = img.getHeight();

            // The bound is factor times the cell size, so the embedded image keeps more pixels
            // than its drawn size while large photos are still reduced.
            if (width > factor * this.maxImgWidth || height > factor * this.maxImgHeight) {
                img = Scalr.resize(img,
                        (int) (factor * this.maxImgWidth), (int) (factor * this.maxImgHeight),
                        Scalr.OP_ANTIALIAS);
            }
            return img;
        } catch (IOException e) {
            throw new NonRecoverableException("Error while reading file", e);
        }
    }
}
