// Stand-in for the Okio 2 Kotlin extensions (File.sink(), Sink.buffer(), BufferedSink.buffer) that
// two files call, written over Okio 1.17's Okio class.
@file:JvmName("Okio2")

package okio

import java.io.File

fun File.sink(): Sink = Okio.sink(this)

fun Sink.buffer(): BufferedSink = Okio.buffer(this)

val BufferedSink.buffer: Buffer
    get() = buffer()
