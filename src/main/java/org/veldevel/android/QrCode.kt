/*
 * Encodes the text into a QR bit matrix with ZXing and paints each set module as a black square on
 * a padded white rounded card. The matrix is cached per text value. If encoding fails, the card is
 * still drawn, empty, with the same accessibility description.
 */
package org.veldevel.android

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * Renders a QR code as a vector (no image assets).
 */
@Composable
fun QrCode(text: String, modifier: Modifier = Modifier) {
    // Keyed on text, so encoding reruns only when the text changes. Any exception from encode
    // becomes null. Zero width and height with no margin give a matrix of exactly one cell per QR
    // module.
    val matrix = remember(text) {
        runCatching {
            QRCodeWriter().encode(
                text,
                BarcodeFormat.QR_CODE,
                0,
                0,
                mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M, EncodeHintType.MARGIN to 0),
            )
        }.getOrNull()
    }
    val a11y = stringResource(R.string.qr_description)
    val base = modifier
        .background(Color.White, RoundedCornerShape(12.dp))
        .padding(12.dp)
    androidx.compose.foundation.Canvas(base.semantics { contentDescription = a11y }) {
        val m = matrix ?: return@Canvas
        // Cells are square and sized by the shorter side, so the code fits a non-square canvas: a
        // 300 by 250 area with a 25-module code gives 10-pixel cells.
        val cell = size.minDimension / m.width
        for (x in 0 until m.width) {
            for (y in 0 until m.height) {
                if (m[x, y]) {
                    // The half-pixel overlap covers seams between neighbouring cells whose sizes
                    // are fractional.
                    drawRect(Color.Black, Offset(x * cell, y * cell), Size(cell + 0.5f, cell + 0.5f))
                }
            }
        }
    }
}
