/*
 * Resolves a request path to a readable stream and, for HTML, replaces TRANSLATE(id) markers with
 * text from TranslationHelper before returning it. When prototyping is switched on for the whole
 * process, a directory on device storage is tried first, and the packaged assets are the fallback.
 */
package com.welvavex.goku.operation.WebInterface

import android.content.res.Resources
import com.welvavex.goku.util.TranslationHelper
import java.io.File
import java.io.InputStream

class AssetProvider(resources : Resources)
{
    val _resources: Resources

    companion object {
        /**
         * This flag is shared by every instance, and nothing resets it, so once enabled it lasts
         * for the life of the process.
         */
        private var _isPrototyping = false
        fun EnablePrototyping() {
            _isPrototyping = true
        }
    }

    init {
        _resources = resources
    }

    fun GetAssetData(path : String) : InputStream?
    {
        val inputStream = GetInputStream(path)
        val extension = path.substringAfterLast('.')
        // Only the extension html, matched in any case, gets rewritten. A path with no dot has the
        // whole path as its extension and passes through.
        return if (extension.equals("html", true))
            injectTranslation(inputStream)
        else
            inputStream
    }


    private fun injectTranslation (inputStream: InputStream?) :InputStream? {

        if (inputStream == null) return null
        var inputData = inputStream.bufferedReader().use { it.readText() }
        // The match is non-greedy, so "TRANSLATE(a) TRANSLATE(b)" yields the ids a and b
        // separately.
        val transRegex = "TRANSLATE\\((?<stringID>.*?)\\)".toRegex()
        transRegex.replace(inputData) {
            TranslationHelper.fromID(it.groups[1]!!.value)
        }.let {
            inputData = it
        }

        return inputData.byteInputStream()
    }

    private fun GetInputStream(path: String): InputStream? {
        return GetFromFile(path) ?: GetFromAssets(path)
    }

    fun GetFromFile(path : String) : InputStream?
    {
        if  (!_isPrototyping) {
            return null
        }
        val baseDir = File("/data/data/com.welvavex.goku/webview")
        val file = File(baseDir, path)
        val basePath = baseDir.canonicalPath
        val filePath = file.canonicalPath
        // Canonical paths resolve "..", so a path such as "/../x" that lands outside the base
        // directory returns null.
        if (filePath != basePath && !filePath.startsWith(basePath + File.separator)) {
            return null
        }
        return if (file.exists())
            file.readBytes().inputStream()
        else
            null
    }

    fun GetFromAssets(path: String): InputStream? {
        // The path keeps its leading slash, so "/index.html" opens the asset "webview/index.html".
        val assetPath = "webview" + path
        return try {
            _resources.assets.open(assetPath)
        } catch (ex: Throwable) {
            null
        }
    }
}
