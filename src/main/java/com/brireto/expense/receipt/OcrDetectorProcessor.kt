/*
 * Takes text blocks from a Google Mobile Vision detector and redraws the overlay with one
 * OcrGraphic built from them. The overlay is cleared before each batch is added, so only the
 * latest batch is shown, and release clears it as well.
 */
package com.brireto.expense.receipt

import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.text.TextBlock

/**
 * A very simple Processor which gets detected TextBlocks and adds them to the overlay
 * as an OcrGraphic.
 */
class OcrDetectorProcessor(private val mGraphicOverlay: GraphicOverlay<OcrGraphic>,
                           private val density: Float?,
                           private val listener: OcrGraphic.Listener) : Detector.Processor<TextBlock> {

    override fun release() {
        mGraphicOverlay.clear()
    }

    override fun receiveDetections(detections: Detector.Detections<TextBlock>) {
        mGraphicOverlay.clear()
        val items = detections.detectedItems
        val context = mGraphicOverlay.context
        val metrics = context.resources.displayMetrics
        // Screen density is read from the overlay's context for every batch and passed to the
        // graphic.
        val density = metrics.density
        val graphic = OcrGraphic(mGraphicOverlay, items, density, listener)
        mGraphicOverlay.add(graphic)
    }
}
