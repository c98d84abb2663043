/*
 * Turns files a scanner drops in (PDF pages or JPEG/PNG/WebP images) into cleaned-up page JPEGs,
 * each with a thumbnail and a persisted record. importIncoming checks the file and renders PDF
 * pages to JPEG bytes, then hands each page to process. process keeps the original, finds and
 * flattens the sheet, straightens it, boosts contrast, caps its size and byte count, and appends a
 * record. The index is one JSON array string in shared preferences, which list reads and the
 * mutators rewrite whole. acknowledge moves a page's three files into the archive folders and
 * drops its record, so later lookups no longer find it.
 */
package com.brabelor.homeworkscanner

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.UUID
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfByte
import org.opencv.core.MatOfInt
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc

class PageStore(private val context: Context) {
    /**
     * Holds a single "records" key: a JSON array of toJson objects that is the only index of
     * stored pages.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("scanner_pages", Context.MODE_PRIVATE)
    /**
     * All page files live in app-private storage; init creates the six subfolders below it.
     */
    private val root = File(context.filesDir, "scanner-pages")
    private val originals = File(root, "originals")
    private val processed = File(root, "processed")
    private val thumbnails = File(root, "thumbnails")
    private val archiveOriginals = File(root, "archive/originals")
    private val archiveProcessed = File(root, "archive/processed")
    private val archiveThumbnails = File(root, "archive/thumbnails")

    init {
        // OpenCV native code must load before any Mat is created; if loading fails the constructor
        // throws, so no instance exists without it.
        check(OpenCVLoader.initLocal()) { "安卓图像处理模块初始化失败" }
        originals.mkdirs(); processed.mkdirs(); thumbnails.mkdirs(); archiveOriginals.mkdirs(); archiveProcessed.mkdirs(); archiveThumbnails.mkdirs()
    }

    /**
     * Creates the folder on every call so callers can write into it at once; nothing else in this
     * class reads from it.
     */
    fun incomingDirectory(): File = File(root, "incoming").apply { mkdirs() }

    @Synchronized
    fun importIncoming(file: File): List<PageRecord> {
        // These two checks run before the type dispatch, so every input, PDF or image, is limited
        // to 120 MiB.
        require(file.isFile && file.length() > 0) { "扫描仪发送了空文件" }
        require(file.length() <= 120L * 1024 * 1024) { "单个扫描文件不能超过 120MB" }
        val name = file.name
        return if (name.endsWith(".pdf", ignoreCase = true)) {
            // Pages are rendered and processed in order, one record per page; process saves each
            // record as it goes, so pages finished before a failure stay stored.
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
                PdfRenderer(descriptor).use { renderer ->
                    require(renderer.pageCount in 1..100) { "单个扫描 PDF 必须为 1 到 100 页" }
                    (0 until renderer.pageCount).map { index ->
                        renderer.openPage(index).use { page ->
                            val scale = minOf(4200.0 / maxOf(page.width, page.height), 300.0 / 72.0)
                            val bitmap = Bitmap.createBitmap(
                                max(1, (page.width * scale).toInt()),
                                max(1, (page.height * scale).toInt()),
                                Bitmap.Config.ARGB_8888,
                            )
                            // Areas the page leaves unpainted come out white rather than
                            // transparent, since JPEG has no alpha channel.
                            bitmap.eraseColor(Color.WHITE)
                            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                            val bytes = ByteArrayOutputStream().use { output ->
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 94, output)
                                output.toByteArray()
                            }
                            // Freed before process so the full render and the processing buffers
                            // are not held at the same time.
                            bitmap.recycle()
                            // The source name joins the file name with a 1-based page number.
                            process(bytes, "$name · 第 ${index + 1} 页")
                        }
                    }
                }
            }
        } else {
            // Only the name is checked here; process sniffs the actual bytes to pick the stored
            // original's extension.
            require(name.endsWith(".jpg", true) || name.endsWith(".jpeg", true) ||
                name.endsWith(".png", true) || name.endsWith(".webp", true)
            ) { "扫描收件箱仅支持 JPG、PNG、WebP 或 PDF" }
            require(file.length() <= 48L * 1024 * 1024) { "单张扫描图片不能超过 48MB，请改用扫描 PDF" }
            // readBytes loads the whole file into memory, which is why images get the tighter 48
            // MiB cap.
            listOf(process(file.readBytes(), name))
        }
    }

    @Synchronized
    fun process(sourceBytes: ByteArray, sourceName: String): PageRecord {
        require(sourceBytes.isNotEmpty()) { "扫描仪返回了空页面" }
        // One random UUID names the original, processed and thumbnail files and serves as the page
        // id that links them.
        val id = UUID.randomUUID().toString()
        // The original's bytes are kept unchanged, and its extension comes from imageExtension,
        // not from sourceName.
        val originalFile = File(originals, "$id.${imageExtension(sourceBytes)}")
        originalFile.writeBytes(sourceBytes)
        val decoded = decodeForProcessing(sourceBytes)
        val image = decoded.image
        // Corners are in decoded-image coordinates; null means no page outline was found, and the
        // whole frame is cloned so releasing image later cannot free working.
        val quad = detectDocument(image)
        var working = quad?.let { perspectiveWarp(image, it) } ?: image.clone()
        // Skew is measured after the warp, so it is the leftover tilt of the cropped page; turns
        // under 0.08° are skipped because they would only resample and enlarge the canvas.
        val skew = estimateSkew(working)
        if (abs(skew) >= 0.08) {
            val rotated = rotateExpand(working, skew)
            working.release(); working = rotated
        }
        val enhanced = enhance(working)
        working.release(); working = enhanced
        // resize releases its input when it shrinks and returns the same Mat otherwise, so
        // reassigning here needs no separate release.
        working = resize(working, 4200)
        // Returns the bytes and the quality used; the target is 4,500,000 bytes.
        val jpeg = encodeJpeg(working, 4500000)
        // The thumbnail is decoded from the processed JPEG on disk, not from the Mat.
        val processedFile = File(processed, "$id.jpg"); processedFile.writeBytes(jpeg.first); val thumbnailFile = File(thumbnails, "$id.jpg"); createThumbnail(processedFile, thumbnailFile)
        // Output width and height are read from working after resize, so they match the saved
        // JPEG.
        val record = PageRecord(
            id = id,
            originalPath = originalFile.absolutePath,
            processedPath = processedFile.absolutePath,
            thumbnailPath = thumbnailFile.absolutePath,
            sourceName = sourceName,
            size = processedFile.length(),
            sha256 = sha256(jpeg.first),
            processing = JSONObject()
                .put("pipeline", "ANDROID_OPENCV_INBOX_V1")
                .put("capture_transport", "SCANNER_PUSH_TO_LOCAL_SFTP")
                .put("perspective_correction", quad != null)
                .put("deskew_degrees", skew)
                .put("original_width", decoded.originalWidth)
                .put("original_height", decoded.originalHeight)
                .put("decode_sample", decoded.sampleSize)
                .put("output_width", working.cols())
                .put("output_height", working.rows())
                .put("jpeg_quality", jpeg.second)
                .put("target_bytes", 4500000),
            createdAt = System.currentTimeMillis(),
        )
        // image and working are always distinct Mats here (warp output or clone), so both are
        // released before the record is appended.
        image.release(); working.release(); save(record); return record
    }

    @Synchronized
    fun list(): List<PageRecord> {
        // A missing or unparsable array gives an empty list instead of throwing, and each bad
        // entry is skipped on its own.
        val array = runCatching { JSONArray(prefs.getString("records", "[]") ?: "[]") }.getOrDefault(JSONArray())
        return (0 until array.length()).mapNotNull { position ->
            runCatching { fromJson(array.getJSONObject(position)) }.getOrNull()
        }.filter { File(it.processedPath).isFile }.sortedBy { it.createdAt }
    }

    /**
     * The public view leaves out file paths and exposes the thumbnail only as an id-based path.
     */
    fun publicJson(record: PageRecord): JSONObject = JSONObject()
        .put("id", record.id)
        .put("source_name", record.sourceName)
        .put("size", record.size)
        .put("sha256", record.sha256)
        .put("processing", record.processing)
        .put("created_at", record.createdAt)
        .put("thumbnail", "/__native-homework-scanner/thumbnails/${record.id}")

    /**
     * Each lookup re-reads and parses the whole index; an unknown id, or one whose processed file
     * is missing, throws.
     */
    fun file(pageId: String): File = list().firstOrNull { it.id == pageId }?.let { File(it.processedPath) }
        ?: throw IllegalArgumentException("扫描页不存在或已归档")

    fun thumbnailFile(pageId: String): File {
        val record = list().firstOrNull { it.id == pageId } ?: throw IllegalArgumentException("扫描页不存在或已归档")
        val thumbnail = File(record.thumbnailPath)
        // A missing thumbnail is rebuilt lazily from the processed image at the stored path.
        if (!thumbnail.isFile) createThumbnail(File(record.processedPath), thumbnail)
        return thumbnail
    }

    fun metadata(pageId: String): JSONObject = list().firstOrNull { it.id == pageId }?.processing
        ?: throw IllegalArgumentException("扫描页不存在或已归档")

    /**
     * Ids that match no listed record are ignored; archived files keep their names, so each stays
     * tied to its id.
     */
    @Synchronized
    fun acknowledge(ids: List<String>) {
        val selected = ids.toSet()
        val remaining = list().filterNot { record ->
            if (record.id !in selected) return@filterNot false
            val original = File(record.originalPath)
            val converted = File(record.processedPath)
            val thumbnail = File(record.thumbnailPath)
            if (original.isFile) original.renameTo(File(archiveOriginals, original.name))
            if (converted.isFile) converted.renameTo(File(archiveProcessed, converted.name))
            if (thumbnail.isFile) thumbnail.renameTo(File(archiveThumbnails, thumbnail.name))
            true
        }
        writeAll(remaining)
    }

    /**
     * Because list() drops records with missing processed files, appending here also prunes them.
     */
    private fun save(record: PageRecord) = writeAll(list() + record)

    private fun writeAll(records: List<PageRecord>) {
        val array = JSONArray(); records.forEach { array.put(toJson(it)) }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next list() already sees the change.
        prefs.edit().putString("records", array.toString()).apply()
    }

    private fun toJson(record: PageRecord) = JSONObject()
        .put("id", record.id)
        .put("original_path", record.originalPath)
        .put("processed_path", record.processedPath)
        .put("thumbnail_path", record.thumbnailPath)
        .put("source_name", record.sourceName)
        .put("size", record.size)
        .put("sha256", record.sha256)
        .put("processing", record.processing)
        .put("created_at", record.createdAt)

    /**
     * thumbnail_path is optional and defaults to thumbnails/<id>.jpg, the name process uses; any
     * other missing field throws, and list skips that entry.
     */
    private fun fromJson(value: JSONObject): PageRecord {
        val id = value.getString("id")
        return PageRecord(
            id,
            value.getString("original_path"),
            value.getString("processed_path"),
            value.optString("thumbnail_path", File(thumbnails, "$id.jpg").absolutePath),
            value.getString("source_name"),
            value.getLong("size"),
            value.getString("sha256"),
            value.getJSONObject("processing"),
            value.getLong("created_at"),
        )
    }

    private fun createThumbnail(sourceFile: File, targetFile: File) {
        val source = BitmapFactory.decodeFile(sourceFile.absolutePath)
            ?: throw IllegalArgumentException("无法生成扫描页预览")
        // Capped at 1.0 so small images are not enlarged; a 2550×3300 page scales by
        // 360/3300≈0.109 to about 278×360.
        val ratio = minOf(1.0, 360.0 / maxOf(source.width, source.height))
        val thumbnail = Bitmap.createScaledBitmap(
            source,
            max(1, (source.width * ratio).toInt()),
            max(1, (source.height * ratio).toInt()),
            true,
        )
        targetFile.parentFile?.mkdirs()
        FileOutputStream(targetFile).use { output ->
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 72, output)
        }
        // createScaledBitmap can hand back the source itself when the size is unchanged; the
        // identity check keeps it from being recycled twice.
        if (thumbnail !== source) thumbnail.recycle()
        source.recycle()
    }

    private fun decodeForProcessing(bytes: ByteArray): DecodedImage {
        // The first pass reads only the dimensions, so the sample size is chosen without
        // allocating pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "扫描图像无法解码" }
        var sampleSize = 1
        // The sample size doubles until the long edge divided by it is at most 5200: 12000 px goes
        // 1→2 (6000, still too big)→4 (3000).
        while (maxOf(bounds.outWidth, bounds.outHeight) / sampleSize > 5200) sampleSize *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize; inPreferredConfig = Bitmap.Config.ARGB_8888 }
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options) ?: throw IllegalArgumentException("扫描图像无法解码")
        // Android bitmaps are RGBA, while the OpenCV steps below work on 3-channel BGR, hence the
        // conversion.
        val rgba = Mat(); Utils.bitmapToMat(bitmap, rgba); bitmap.recycle()
        val bgr = Mat(); Imgproc.cvtColor(rgba, bgr, Imgproc.COLOR_RGBA2BGR); rgba.release()
        return DecodedImage(bgr, bounds.outWidth, bounds.outHeight, sampleSize)
    }

    /**
     * PNG is recognised by the first two bytes of its signature, WebP by its RIFF container tags;
     * anything else is stored as jpg.
     */
    private fun imageExtension(bytes: ByteArray): String = when {
        bytes.size >= 8 && bytes[0] == 0x89.toByte() && bytes[1] == 0x50.toByte() -> "png"
        bytes.size >= 12 && bytes.copyOfRange(0, 4).toString(Charsets.US_ASCII) == "RIFF" &&
            bytes.copyOfRange(8, 12).toString(Charsets.US_ASCII) == "WEBP" -> "webp"
        else -> "jpg"
    }

    /**
     * originalWidth and originalHeight are the sizes before sampling, so the metadata reports the
     * source size.
     */
    private data class DecodedImage(
        val image: Mat, val originalWidth: Int, val originalHeight: Int, val sampleSize: Int,
    )

    private fun detectDocument(image: Mat): Array<Point>? {
        /**
         * Detection runs on a copy whose long edge is at most 1600 px; the found corners are
         * scaled back by dividing by previewScale.
         */
        val previewScale = minOf(1.0, 1600.0 / max(image.cols(), image.rows()))
        val small = Mat(); Imgproc.resize(image, small, Size(), previewScale, previewScale, Imgproc.INTER_AREA)
        val gray = Mat(); val edges = Mat()
        Imgproc.cvtColor(small, gray, Imgproc.COLOR_BGR2GRAY)
        Imgproc.GaussianBlur(gray, gray, Size(5.0, 5.0), 0.0)
        Imgproc.Canny(gray, edges, 45.0, 140.0)
        val kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, Size(7.0, 7.0))
        /**
         * Two rounds of 7×7 closing join broken edge fragments so a page border can form one
         * closed contour.
         */
        Imgproc.morphologyEx(edges, edges, Imgproc.MORPH_CLOSE, kernel, Point(-1.0, -1.0), 2)
        val contours = ArrayList<MatOfPoint>(); val hierarchy = Mat()
        Imgproc.findContours(edges, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE)
        var best: Array<Point>? = null
        /**
         * A candidate must cover at least 22% of the preview area.
         */
        val smallArea = small.cols() * small.rows().toDouble(); val minArea = smallArea * 0.22
        // The first of the 20 largest contours that is a convex quadrilateral wins.
        for (contour in contours.sortedByDescending { Imgproc.contourArea(it) }.take(20)) {
            if (Imgproc.contourArea(contour) < minArea) continue
            val contour2f = MatOfPoint2f(*contour.toArray())
            val approximation = MatOfPoint2f()
            // Simplification tolerance is 1.8% of the contour's perimeter.
            Imgproc.approxPolyDP(contour2f, approximation, Imgproc.arcLength(contour2f, true) * 0.018, true)
            val convex = MatOfPoint(*approximation.toArray())
            if (approximation.total() == 4L && Imgproc.isContourConvex(convex)) {
                best = orderQuad(approximation.toArray()).map { Point(it.x / previewScale, it.y / previewScale) }.toTypedArray()
            }
            contour2f.release(); approximation.release(); convex.release()
            if (best != null) break
        }
        small.release(); gray.release(); edges.release(); kernel.release(); hierarchy.release(); contours.forEach(MatOfPoint::release)
        return best
    }

    /**
     * Corners are assigned by coordinate sums. For (10,10), (200,15), (205,300), (8,290), x+y
     * picks (10,10) as top-left and (205,300) as bottom-right; x−y picks (200,15) as top-right and
     * (8,290) as bottom-left.
     */
    private fun orderQuad(points: Array<Point>): Array<Point> {
        val topLeft = points.minBy { it.x + it.y }; val bottomRight = points.maxBy { it.x + it.y }
        val topRight = points.maxBy { it.x - it.y }; val bottomLeft = points.minBy { it.x - it.y }
        return arrayOf(topLeft, topRight, bottomRight, bottomLeft)
    }
    private fun distance(a: Point, b: Point) = sqrt((a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y))
    private fun perspectiveWarp(image: Mat, raw: Array<Point>): Mat {
        // Width is the longer of the top and bottom edges and height the longer of the two sides,
        // each at least 64 px.
        val q = orderQuad(raw); val width = max(distance(q[2], q[3]), distance(q[1], q[0])).toInt().coerceAtLeast(64)
        val height = max(distance(q[1], q[2]), distance(q[0], q[3])).toInt().coerceAtLeast(64)
        val destination = arrayOf(Point(0.0, 0.0), Point(width - 1.0, 0.0), Point(width - 1.0, height - 1.0), Point(0.0, height - 1.0))
        val sourceMat = MatOfPoint2f(*q); val targetMat = MatOfPoint2f(*destination)
        val matrix = Imgproc.getPerspectiveTransform(sourceMat, targetMat)
        // Pixels that map outside the source are filled white.
        val output = Mat(); Imgproc.warpPerspective(image, output, matrix, Size(width.toDouble(), height.toDouble()), Imgproc.INTER_CUBIC, Core.BORDER_CONSTANT, Scalar(255.0, 255.0, 255.0))
        sourceMat.release(); targetMat.release(); matrix.release(); return output
    }
    private fun estimateSkew(image: Mat): Double {
        val scale = minOf(1.0, 1400.0 / max(image.cols(), image.rows()))
        val small = Mat(); Imgproc.resize(image, small, Size(), scale, scale, Imgproc.INTER_AREA)
        val gray = Mat(); val edges = Mat(); val lines = Mat()
        Imgproc.cvtColor(small, gray, Imgproc.COLOR_BGR2GRAY); Imgproc.Canny(gray, edges, 50.0, 150.0)
        // The vote threshold and minimum segment length scale with the preview: at 1400×1000,
        // threshold is max(50, 83)=83, minimum length is 150, and the allowed gap is 20.
        Imgproc.HoughLinesP(edges, lines, 1.0, Math.PI / 180.0, max(50, min(small.cols(), small.rows()) / 12), max(50.0, min(small.cols(), small.rows()) * 0.15), 20.0)
        val angles = ArrayList<Double>(); val lineCount = minOf(lines.rows(), 500)
        for (index in 0 until lineCount) {
            val data = lines.get(index, 0) ?: continue
            var degrees = Math.toDegrees(atan2(data[3] - data[1], data[2] - data[0]))
            // Angles are folded into (−90, 90], and only segments within 8° of horizontal are
            // kept.
            while (degrees <= -90.0) degrees += 180.0
            while (degrees > 90.0) degrees -= 180.0
            if (abs(degrees) <= 8.0) angles.add(degrees)
        }
        small.release(); gray.release(); edges.release(); lines.release()
        // Takes the median, the upper middle for an even count; fewer than 3 near-horizontal
        // segments gives 0, so no rotation.
        return if (angles.size >= 3) angles.sorted()[angles.size / 2] else 0.0
    }
    private fun rotateExpand(image: Mat, degrees: Double): Mat {
        val center = Point(image.cols() / 2.0, image.rows() / 2.0); val matrix = Imgproc.getRotationMatrix2D(center, degrees, 1.0)
        // The canvas grows to the rotated bounding box: 1000 cols × 2000 rows at 2° becomes about
        // 1069×2033.
        val radians = Math.toRadians(degrees); val width = (image.rows() * abs(sin(radians)) + image.cols() * abs(cos(radians))).toInt()
        val height = (image.rows() * abs(cos(radians)) + image.cols() * abs(sin(radians))).toInt()
        // Shifts the translation so the rotated center lands at the center of the larger canvas.
        matrix.put(0, 2, matrix.get(0, 2)[0] + width / 2.0 - center.x); matrix.put(1, 2, matrix.get(1, 2)[0] + height / 2.0 - center.y)
        val output = Mat(); Imgproc.warpAffine(image, output, matrix, Size(width.toDouble(), height.toDouble()), Imgproc.INTER_CUBIC, Core.BORDER_CONSTANT, Scalar(255.0, 255.0, 255.0)); matrix.release(); return output
    }
    private fun enhance(image: Mat): Mat {
        val lab = Mat(); Imgproc.cvtColor(image, lab, Imgproc.COLOR_BGR2Lab); val channels = ArrayList<Mat>(); Core.split(lab, channels)
        // CLAHE (clip 1.7, 8×8 tiles) is applied only to the Lab lightness channel, so contrast
        // rises while colours stay.
        Imgproc.createCLAHE(1.7, Size(8.0, 8.0)).apply(channels[0], channels[0]); Core.merge(channels, lab)
        val output = Mat(); Imgproc.cvtColor(lab, output, Imgproc.COLOR_Lab2BGR); channels.forEach(Mat::release); lab.release(); return output
    }
    private fun resize(image: Mat, maxEdge: Int): Mat {
        // Returns the input itself when no shrink is needed, so the caller must not release both.
        val scale = minOf(1.0, maxEdge.toDouble() / max(image.cols(), image.rows())); if (scale >= 1.0) return image
        val output = Mat(); Imgproc.resize(image, output, Size(), scale, scale, Imgproc.INTER_AREA); image.release(); return output
    }
    private fun encodeJpeg(image: Mat, targetBytes: Int): Pair<ByteArray, Int> {
        var quality = 92; var bytes = ByteArray(0)
        while (quality >= 70) {
            val buffer = MatOfByte(); check(Imgcodecs.imencode(".jpg", image, buffer, MatOfInt(Imgcodecs.IMWRITE_JPEG_QUALITY, quality)))
            // Tries qualities 92, 88, 84, 80, 76 and 72; the first result within the target wins.
            bytes = buffer.toArray(); buffer.release(); if (bytes.size <= targetBytes) return bytes to quality; quality -= 4
        }
        // When even 72 is too large, the loop ends at 68, so quality + 4 reports 72, the quality
        // of the bytes returned.
        return bytes to quality + 4
    }
    /**
     * Gives 64 lowercase hex characters.
     */
    private fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
