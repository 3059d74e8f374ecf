package llc.itdev.incy.presentation.ui.components

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.client.j2se.MatrixToImageWriter
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import javax.swing.JFileChooser

/** QR images, clipboard and PNG saving for the share dialogs. */
object LinkBuilder {
    /** A square QR code of [size] pixels for [data], or null when it cannot be encoded. */
    fun qrImage(data: String, size: Int): BufferedImage? = try {
        // A margin of one module keeps the image mostly code; the white backing in the share
        // dialog supplies the rest of the quiet zone.
        val matrix = QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 1))
        MatrixToImageWriter.toBufferedImage(matrix)
    } catch (_: Exception) {
        null
    }

    fun copyToClipboard(text: String) {
        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
    }

    /** Asks where to save "[name].png"; null when the chooser is dismissed. */
    fun chooseSaveFile(name: String, title: String): File? {
        val chooser = JFileChooser().apply {
            dialogTitle = title
            selectedFile = File("$name.png")
        }
        if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) return null
        val file = chooser.selectedFile ?: return null
        // A name typed without the extension gets ".png" appended, so "incy-qr" is saved as
        // "incy-qr.png", while "QR.PNG" is kept as typed.
        return if (file.name.endsWith(".png", ignoreCase = true)) file else File(file.parentFile, file.name + ".png")
    }

    fun writePng(image: BufferedImage, file: File): Boolean = try {
        // ImageIO.write returns false when no writer handles the format, and a thrown I/O error
        // also ends as false, so callers check one Boolean.
        ImageIO.write(image, "png", file)
    } catch (_: Exception) {
        false
    }
}
