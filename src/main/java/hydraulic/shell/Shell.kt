package hydraulic.shell

import dev.progress4j.api.ProgressReport
import java.io.Closeable
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.zip.ZipInputStream
import kotlin.concurrent.thread
import kotlin.io.path.copyTo
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.writeText
import org.tinylog.kotlin.Logger

/**
 * File and process operations relative to a current directory. Paths may be given as strings or
 * [Path]s; relative ones resolve against [dir]. Closing removes the folders made by [mktmp].
 */
class Shell private constructor(private var current: Path) : Closeable {
    class HttpException(val statusCode: Int, message: String) : IOException(message)

    companion object {
        fun at(dir: Path) = Shell(dir.toAbsolutePath().normalize())
    }

    private val temps = ArrayList<Path>()

    var progressTracker: ProgressReport.Tracker = ProgressReport.LogTracker
        private set

    fun trackProgressWith(tracker: ProgressReport.Tracker) {
        progressTracker = tracker
    }

    fun dir(): Path = current

    fun path(p: Any): Path = current.resolve(p.toString()).normalize()

    fun div(a: Path, b: Any): Path = a.resolve(b.toString())

    @JvmName("divOperator")
    operator fun Path.div(other: Any): Path = resolve(other.toString())

    /** Changes the current directory, creating it if needed. */
    fun cd(p: Any): Path {
        current = mkdir(p)
        return current
    }

    /** Runs [block] with the current directory changed, and returns its value. */
    fun <T> cd(p: Any, block: () -> T): T {
        val old = current
        cd(p)
        try {
            return block()
        } finally {
            current = old
        }
    }

    fun mkdir(p: Any): Path = path(p).createDirectories()

    fun mktmp(): Path = Files.createTempDirectory("shell").also { temps.add(it) }

    fun exists(p: Any) = Files.exists(path(p), LinkOption.NOFOLLOW_LINKS)

    /** Lists a directory, or the files in the current directory matching a glob like `*.exe`. */
    fun ls(p: Any): List<Path> {
        val s = p.toString()
        if (!s.contains('*') && !s.contains('?')) return path(p).listDirectoryEntries()
        val matcher = FileSystems.getDefault().getPathMatcher("glob:$s")
        return current.listDirectoryEntries().filter { matcher.matches(it.fileName) }
    }

    /** Finds files under the current directory whose relative path matches a glob like `**.exe`. */
    fun find(glob: String): List<Path> {
        val matcher = FileSystems.getDefault().getPathMatcher("glob:$glob")
        return Files.walk(current).use { s -> s.filter { matcher.matches(current.relativize(it)) }.toList() }
    }

    /** Copies a file to a file or into a folder, or a folder's contents into a folder. Links are copied as links. */
    fun cp(from: Any, to: Any) {
        val src = path(from)
        var dst = path(to)
        if (src.isDirectory(LinkOption.NOFOLLOW_LINKS)) {
            Files.walk(src).use { s ->
                s.forEach { copyOne(it, dst.resolve(src.relativize(it).toString())) }
            }
        } else {
            if (dst.isDirectory()) dst = dst.resolve(src.fileName.toString())
            copyOne(src, dst)
        }
    }

    private fun copyOne(src: Path, dst: Path) {
        if (src.isDirectory(LinkOption.NOFOLLOW_LINKS)) {
            dst.createDirectories()
        } else {
            dst.parent.createDirectories()
            src.copyTo(dst, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS)
        }
    }

    /** Moves a file or folder to a new name, or into an existing folder. */
    fun mv(from: Any, to: Any) {
        val src = path(from)
        var dst = path(to)
        if (dst.isDirectory()) dst = dst.resolve(src.fileName.toString())
        dst.parent.createDirectories()
        Files.move(src, dst, StandardCopyOption.REPLACE_EXISTING)
    }

    /** Deletes a file or a folder with everything in it. */
    fun rm(p: Any) {
        val target = path(p)
        if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) return
        Files.walk(target).use { s -> s.sorted(Comparator.reverseOrder()).forEach { Files.delete(it) } }
    }

    fun hardLink(existing: Path, link: Path) {
        Files.createDirectories(link.parent)
        Files.deleteIfExists(link)
        Files.createLink(link, existing)
    }

    fun write(p: Any, text: String) {
        val target = path(p)
        target.parent.createDirectories()
        target.writeText(text)
    }

    fun unzip(zip: Path, dest: Path) {
        ZipInputStream(Files.newInputStream(path(zip))).use { zin ->
            while (true) {
                val entry = zin.nextEntry ?: break
                val out = path(dest).resolve(entry.name).normalize()
                require(out.startsWith(path(dest))) { "Bad zip entry ${entry.name}" }
                if (entry.isDirectory) {
                    out.createDirectories()
                } else {
                    out.parent.createDirectories()
                    Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING)
                }
            }
        }
    }

    /** Downloads a URL to a file. `file:` URLs are copied; a missing one counts as HTTP 404. */
    fun wget(uri: URI, dest: Path) {
        val target = path(dest)
        target.parent.createDirectories()
        if (uri.scheme == "file") {
            val src = Path.of(uri)
            if (!src.exists()) throw HttpException(404, "Not found: $uri")
            Files.copy(src, target, StandardCopyOption.REPLACE_EXISTING)
            return
        }
        val conn = uri.toURL().openConnection() as HttpURLConnection
        try {
            if (conn.responseCode !in 200..299) throw HttpException(conn.responseCode, "HTTP ${conn.responseCode} for $uri")
            conn.inputStream.use { Files.copy(it, target, StandardCopyOption.REPLACE_EXISTING) }
        } finally {
            conn.disconnect()
        }
    }

    /** Calls [action] for every path under [dir], possibly from several threads at once. */
    fun parallelWalk(dir: Path, action: (Path) -> Unit) {
        Files.walk(path(dir)).use { it.parallel().forEach(action) }
    }

    /**
     * Runs a command line through the system shell in the current directory. Redirect words choose
     * where output goes: `>log:info`, `2>log:error`, `>System.out`, `2>System.out`, and
     * `>return:string` or `>return:lines` for what is returned. Without them output is logged at
     * debug level. A non-zero exit throws [SubprocessFailed].
     */
    operator fun invoke(commandLine: String): Any? {
        val redirects = Regex("""(?<=^|\s)(2?)>(log:\w+|System\.out|return:\w+)(?=\s|$)""")
        val words = redirects.findAll(commandLine).map { it.groupValues[1] to it.groupValues[2] }.toList()
        val command = commandLine.replace(redirects, "").trim()
        Logger.debug { "Running: $command" }
        val isWindows = System.getProperty("os.name").startsWith("Windows")
        val process = ProcessBuilder(if (isWindows) listOf("cmd", "/c", command) else listOf("sh", "-c", command))
            .directory(current.toFile()).start()
        process.outputStream.close()
        val stdout = StringBuffer()
        val stderr = StringBuffer()
        fun pump(stream: java.io.InputStream, buffer: StringBuffer, fd: String) = thread {
            stream.bufferedReader().forEachLine { line ->
                buffer.append(line).append('\n')
                val targets = words.filter { it.first == fd }.map { it.second }
                if (targets.isEmpty()) Logger.debug { line }
                for (t in targets) when (t) {
                    "log:info" -> Logger.info { line }
                    "log:error" -> Logger.error { line }
                    "log:warn" -> Logger.warn { line }
                    "log:debug" -> Logger.debug { line }
                    "System.out" -> println(line)
                }
            }
        }
        val threads = listOf(pump(process.inputStream, stdout, ""), pump(process.errorStream, stderr, "2"))
        val exit = process.waitFor()
        threads.forEach { it.join() }
        if (exit != 0) throw SubprocessFailed(command, exit, "$stdout$stderr")
        return when (words.firstOrNull { it.first == "" && it.second.startsWith("return:") }?.second) {
            "return:string" -> stdout.toString()
            "return:lines" -> stdout.lines().filter { it.isNotEmpty() }
            else -> null
        }
    }

    override fun close() {
        temps.forEach { rm(it) }
        temps.clear()
    }
}
