/*
 * Checks the thumbnail endpoints: thumbnails rendered from PNG and PDF uploads in the three
 * ThumbnailDimension sizes, uploading and deleting one's own thumbnail, and the list of supported
 * mime types. Images and PDFs are made in memory with ImageIO and PDFBox and uploaded as new
 * files. The thumbnails that come back are decoded to compare their width and height. The expected
 * sizes follow from scaling the source to fit the dimension's box while keeping its aspect ratio.
 */
package inc.yukawa.chain.modules.docs.service;

import inc.yukawa.chain.base.core.domain.file.FileInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.http.client.MultipartBodyBuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ThumbnailRestTest extends ApiTestBase {

    private static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An all-black RGB image; only its size matters to the tests.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static byte[] pdf() throws IOException {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // One blank page of PDFBox's default size, which is taller than wide, so its
            // thumbnail's height fills the box.
            doc.addPage(new PDPage());
            doc.save(out);
            return out.toByteArray();
        }
    }

    /**
     * Decodes the image and answers [width, height]; wrapping IOException means callers need not
     * declare it.
     */
    private static List<Integer> size(byte[] png) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
            return List.of(img.getWidth(), img.getHeight());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private String uploaded(String fileName, byte[] content) {
        return ok(upload(admin, info(createDir(admin).getFileId(), fileName), content)).getFileId();
    }

    private List<Integer> binarySize(String fileId, String dimension) {
        // The binary endpoint answers raw image bytes, unlike /thumbnail/{fileId}, which wraps
        // them in a FileInfo.
        return size(bytes(admin.get().uri("/thumbnail/binary/{fileId}?dimension={dim}", fileId, dimension)));
    }

    private void uploadThumbnail(String fileId, byte[] png) {
        MultipartBodyBuilder parts = new MultipartBodyBuilder();
        parts.part("file", png).filename("thumbnail.png");
        ok(admin.post().uri("/thumbnail/upload/{fileId}", fileId).bodyValue(parts.build()));
    }

    @Test
    void downloadThumbnailAnswersAFileInfoWithPngContent() throws IOException {
        String fileId = uploaded("a.png", png(400, 200));
        FileInfo medium = ok(admin.get().uri("/thumbnail/{fileId}", fileId));
        assertEquals("image/png", medium.getMime());
        // MEDIUM is used when no dimension is given: 400x200 fitted into 128x128 keeps the 2:1
        // ratio and gives 128x64, and SMALL gives 64x32.
        assertEquals(List.of(128, 64), size(medium.getFileContent()));
        assertEquals(List.of(64, 32), size(ok(admin.get().uri("/thumbnail/{fileId}?dimension=SMALL", fileId)).getFileContent()));
    }

    @Test
    void downloadThumbnailBinaryRendersAPdfsFirstPage() throws IOException {
        String fileId = uploaded("a.pdf", pdf());
        // Only the height is checked: the page is taller than wide, so it fills LARGE's 256 and
        // MEDIUM's 128.
        assertEquals(256, binarySize(fileId, "LARGE").get(1));
        assertEquals(128, binarySize(fileId, "MEDIUM").get(1));
        // A text file gets no thumbnail, so the binary endpoint answers 404.
        admin.get().uri("/thumbnail/binary/{fileId}", uploaded("a.txt", new byte[] {1})).exchange().expectStatus().isNotFound();
    }

    @Test
    void uploadThumbnailReplacesTheRenderedOne() throws IOException {
        String fileId = uploaded("a.pdf", pdf());
        assertEquals(128, binarySize(fileId, "MEDIUM").get(1));
        uploadThumbnail(fileId, png(300, 100));
        // 300x100 fitted into 128x128 gives width 128 and height 100*128/300 = 42.67, expected as
        // 43.
        assertEquals(List.of(128, 43), binarySize(fileId, "MEDIUM"));
    }

    @Test
    void deleteThumbnailFallsBackToTheFile() throws IOException {
        String fileId = uploaded("a.png", png(400, 200));
        uploadThumbnail(fileId, png(100, 400));
        // The uploaded 100x400 thumbnail takes the place of the file's image: scaled to 128 high,
        // it is 32 wide.
        assertEquals(List.of(32, 128), binarySize(fileId, "MEDIUM"));
        ok(admin.delete().uri("/thumbnail/{fileId}", fileId));
        // Once the uploaded thumbnail is deleted, the 400x200 file is rendered again at 128x64.
        assertEquals(List.of(128, 64), binarySize(fileId, "MEDIUM"));
    }

    @Test
    void supportedMimeNamesImagesAndPdf() {
        // Compared as sets, so the order of the answered list does not matter.
        admin.get().uri("/thumbnail/supportedMime").exchange().expectStatus().isOk().expectBody()
                .jsonPath("$").value(mimes -> assertEquals(Set.of("image/jpeg", "image/png", "image/gif", "image/bmp",
                        MediaType.APPLICATION_PDF_VALUE), Set.copyOf((List<?>) mimes)));
    }
}
