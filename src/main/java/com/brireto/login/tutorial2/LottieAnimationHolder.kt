package com.brireto.login.tutorial2

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieComposition
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

/**
 * Holds one composition read from the bundled animations.zip entry whose name ends with filename.
 */
class LottieAnimationHolder(val filename: String){
    var composition: LottieComposition? = null

    fun load(context: Context, onLoaded: ()->Unit): LottieAnimationHolder{
        // Reads on a background thread; onLoaded is posted to the main thread after success or
        // failure.
        Thread(object:Runnable{
            override fun run() {
                try {
                    val asseteManager = context.assets
                    val zip = ZipInputStream(asseteManager.open("animations.zip"))
                    var entry: ZipEntry
                    Log.d("LottieAnimationHolder", "Loading composition $filename")
                    var fileNotFound = true
                    while(true) {
                        entry = zip.nextEntry ?: break
                        // endsWith matches the name in any folder; the first match wins.
                        if(entry.name.endsWith(filename)){
                            Log.d("LottieAnimationHolder", "$filename found!")
                            fileNotFound = false
                            break
                        }
                    }
                    if(fileNotFound){
                        Log.e("LottieAnimationHolder", "$filename not found!")
                    }
                    // The zip stream is positioned at the matched entry, so the factory reads only
                    // that entry's bytes.
                    composition = LottieComposition.Factory.fromInputStreamSync(zip)
                    Handler(Looper.getMainLooper()).post {
                        onLoaded()
                    }
                }catch (e: Exception){
                    Log.e("LottieAnimationHolder", "$filename failed to load!")
                    e.printStackTrace()
                    Handler(Looper.getMainLooper()).post {
                        onLoaded()
                    }
                }
            }
        }).start()
        return this
    }

    fun apply(to: LottieAnimationView){
        composition?.let {
            // Reset so playback starts from the first frame.
            to.progress = 0f
            to.setComposition(it)
            to.playAnimation()
        } ?: run {
            // Not loaded yet: load, then retry apply on the main thread.
            load(to.context){
                apply(to)
            }
        }
    }
}
