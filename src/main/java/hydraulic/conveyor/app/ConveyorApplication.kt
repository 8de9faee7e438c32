package hydraulic.conveyor.app

import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.ElectronConfig
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.conveyor.tasks.electron.ElectronTask
import hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper
import hydraulic.conveyor.tasks.mac.MacAppTask
import hydraulic.conveyor.tasks.mac.SparkleAppCastTask
import hydraulic.conveyor.tasks.win.WindowsAppTask
import hydraulic.conveyor.tasks.win.`WindowsAppTask$DI`
import hydraulic.conveyor.tasks.win.WindowsIconTask
import hydraulic.conveyor.tasks.win.WindowsPackageExtrasTask
import hydraulic.conveyor.tasks.win.WindowsRootCertificatesTask
import hydraulic.conveyor.win.MSIXPackageIdentity
import hydraulic.conveyor.win.signing.WindowsKeys
import hydraulic.conveyor.win.signing.WindowsSignerFactory
import hydraulic.diskcache.DiskCache
import hydraulic.factory.tasks.Gettable
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import io.avaje.inject.BeanScope
import io.avaje.inject.spi.AvajeModule
import io.avaje.inject.spi.Builder
import java.nio.file.Files
import java.nio.file.Path
import kotlin.system.exitProcess
import org.tinylog.kotlin.Logger

/**
 * The program: `[-f app.conf] [--output-dir output] [--cache-dir DIR] make TASK`, where TASK is
 * `windows-app`, `mac-app` or `appcast`. The task runs for each machine of its OS in `app.machines`.
 */
class ConveyorApplication(private val configFile: Path, private val outputDir: Path, cacheDir: Path) {
    companion object {
        /** The running instance. */
        lateinit var app: ConveyorApplication
            private set

        @JvmStatic
        fun main(args: Array<String>) {
            try {
                run(args.toList())
            } catch (e: UserError) {
                System.err.println(e.message)
                exitProcess(1)
            } catch (e: ConfigException) {
                System.err.println(e.message)
                exitProcess(1)
            }
        }

        /** Parses the command line and runs it; a mistake of the user's throws [UserError]. */
        fun run(args: List<String>) {
            var configFile = Path.of("app.conf")
            var outputDir = Path.of("output")
            var cacheDir = Path.of(System.getProperty("user.home"), ".cache", "app-packager")
            val rest = ArrayList<String>()
            val it = args.iterator()
            fun value(flag: String) = if (it.hasNext()) it.next() else throw UserError("$flag needs a value.")
            while (it.hasNext()) {
                when (val arg = it.next()) {
                    "-f" -> configFile = Path.of(value(arg))
                    "--output-dir" -> outputDir = Path.of(value(arg))
                    "--cache-dir" -> cacheDir = Path.of(value(arg))
                    else -> rest += arg
                }
            }
            UserError.verify(rest.size == 2 && rest[0] == "make",
                "Usage: [-f app.conf] [--output-dir output] [--cache-dir DIR] make windows-app|mac-app|appcast")
            app = ConveyorApplication(configFile.toAbsolutePath(), outputDir.toAbsolutePath(), cacheDir.toAbsolutePath())
            app.make(rest[1])
        }
    }

    private val build = ConveyorBuildContext(DiskCache(cacheDir))

    /** There is no telemetry server here: the report goes to the log. */
    fun submitAsTelemetry(text: String, title: String) = Logger.warn { "Telemetry report: $title\n\n$text" }

    fun make(task: String) {
        UserError.verify(Files.isRegularFile(configFile), "Config file $configFile not found.")
        val config = ConfigFactory.parseFile(configFile.toFile())
            .withFallback(ConfigFactory.parseResources("hydraulic/conveyor/defaults.conf")).resolve()
        val appConfig = AppConfig(config, configFile.parent)
        val machines = appConfig.machines.map { parseMachine(it) }
        when (task) {
            "windows-app" -> machines.filter { it.os == OperatingSystems.Windows }.forEach { deliver(it, windowsAppTask(appConfig, it)) }
            "mac-app" -> machines.filter { it.os == OperatingSystems.MacOS }.forEach { deliver(it, MacAppTask(build, appConfig, it)) }
            "appcast" -> machines.filter { it.os == OperatingSystems.MacOS }.forEach { deliver(it, SparkleAppCastTask(build, appConfig, it)) }
            else -> throw UserError("Unknown task '$task'. Try windows-app, mac-app or appcast.")
        }
    }

    private fun parseMachine(text: String): Machine {
        val (os, cpu) = text.split('.').takeIf { it.size == 2 } ?: throw UserError("Machine '$text' in app.machines should look like windows.amd64.")
        return Machine(
            when (os) { "windows" -> OperatingSystems.Windows; "mac" -> OperatingSystems.MacOS; else -> throw UserError("Unknown OS '$os' in app.machines.") },
            CPUArchitecture.values().find { it.identifier == cpu } ?: throw UserError("Unknown CPU '$cpu' in app.machines."),
        )
    }

    /** Copies what the task made to `<output>/<machine>/<name>`. */
    private fun deliver(machine: Machine, task: Gettable) {
        val path = task.getPathToGet()
        val target = outputDir.resolve(machine.toString().replace('.', '-')).resolve(path.fileName.toString())
        Shell.at(outputDir).use {
            it.rm(target)
            it.cp(path, target)
        }
        println("Wrote $target")
    }

    /** Builds the task through its generated factory, supplying its dependencies as beans. */
    private fun windowsAppTask(appConfig: AppConfig, machine: Machine): WindowsAppTask {
        val windowsConfig = appConfig.windows!!
        val module = object : AvajeModule {
            override fun classes(): Array<Class<*>> = arrayOf(WindowsAppTask::class.java)
            override fun build(builder: Builder) = `WindowsAppTask$DI`.build(builder)
        }
        val scope = BeanScope.builder()
            .bean(ConveyorBuildContext::class.java, build)
            .bean(Machine::class.java, machine)
            .bean(AppConfig::class.java, appConfig)
            .bean(WindowsConfig::class.java, windowsConfig)
            .bean(WindowsIconTask::class.java, WindowsIconTask(build, appConfig))
            .bean(JVMAppTaskHelper::class.java, JVMAppTaskHelper(appConfig))
            .bean(BaseConfiguredInputsTask::class.java, BaseConfiguredInputsTask(build, appConfig))
            .bean(WindowsPackageExtrasTask::class.java, WindowsPackageExtrasTask(build, appConfig))
            .bean(WindowsSignerFactory::class.java, WindowsSignerFactory(appConfig, WindowsKeys(appConfig)))
            .bean(MSIXPackageIdentity::class.java, MSIXPackageIdentity(appConfig))
        if (windowsConfig.signingRequested && appConfig.app.getBoolean("windows.verify-certificate-chain"))
            scope.bean(WindowsRootCertificatesTask::class.java, WindowsRootCertificatesTask(build, appConfig))
        ElectronConfig.from(appConfig)?.let { scope.bean(ElectronTask::class.java, ElectronTask(build, it, machine, appConfig.displayName)) }
        return scope.modules(module).build().get(WindowsAppTask::class.java)
    }
}
