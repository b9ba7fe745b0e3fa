/*
 * Defines load and save on strings. Default overloads adapt readers, streams and files to those
 * two calls using UTF-8, and close the readers, writers and streams they are given.
 */
package org.zalvavo.lang.serialization

import java.io.File
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.Reader
import java.io.Writer
import org.zalvavo.lang.Tweak

interface TweakSerializer {
    fun load(input: String): Tweak<*>
    fun load(reader: Reader): Tweak<*> = reader.use { load(it.readText()) }
    /**
     * The stream is wrapped as a UTF-8 reader and passed to the Reader overload, which closes the
     * reader; use then closes the stream.
     */
    fun load(inputStream: InputStream): Tweak<*> = inputStream.use { load(InputStreamReader(it, Charsets.UTF_8)) }
    fun load(file: File): Tweak<*> = load(file.readText(Charsets.UTF_8))


    fun save(tweak: Tweak<*>): String
    fun save(tweak: Tweak<*>, writer: Writer) = writer.use{ it.write(save(tweak)) }
    fun save(tweak: Tweak<*>, outputStream: OutputStream) { OutputStreamWriter(outputStream, Charsets.UTF_8).use{ save(tweak, it) } }
    fun save(tweak: Tweak<*>, file: File) = file.writeText(save(tweak), Charsets.UTF_8)

}
