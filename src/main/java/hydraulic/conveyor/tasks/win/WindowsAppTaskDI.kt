package hydraulic.conveyor.tasks.win

import dev.hydraulic.types.machines.Machine
import dev.progress4j.api.ProgressReport

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.conveyor.tasks.CanRequireSigningKey
import hydraulic.conveyor.tasks.electron.ElectronTask
import hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper
import hydraulic.conveyor.win.MSIXPackageIdentity
import hydraulic.conveyor.win.signing.WindowsSignerFactory
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.Gettable
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.factory.tasks.cached.DiskCacheable

import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated

@Generated("io.avaje.inject.generator")
object `WindowsAppTask$DI` {
  @JvmStatic
  fun `build`(builder: Builder) {
    if (builder.isAddBeanFor(WindowsAppTask::class.java, CachedBuildTask::class.java, Gettable::class.java, CanRequireSigningKey::class.java, BuildTask::class.java, BuildTaskWithResult::class.java, Summarizable::class.java, ProgressReport.Trackable::class.java, DiskCacheable::class.java)) {
      builder.register(WindowsAppTask(
        build = builder.get(ConveyorBuildContext::class.java, "!build"),
        machine = builder.get(Machine::class.java, "!machine"),
        appConfig = builder.get(AppConfig::class.java, "!appConfig"),
        windowsIcon = builder.get(WindowsIconTask::class.java, "!windowsIcon"),
        windowsConfig = builder.get(WindowsConfig::class.java, "!windowsConfig"),
        jvmHelper = builder.get(JVMAppTaskHelper::class.java, "!jvmHelper"),
        baseConfiguredInputs = builder.get(BaseConfiguredInputsTask::class.java, "!baseConfiguredInputs"),
        packageExtras = builder.get(WindowsPackageExtrasTask::class.java, "!packageExtras"),
        rootCertificatesTask = builder.getNullable(WindowsRootCertificatesTask::class.java, "!rootCertificatesTask"),
        signerFactory = builder.get(WindowsSignerFactory::class.java, "!signerFactory"),
        electron = builder.getNullable(ElectronTask::class.java, "!electron"),
        msixPackageIdentity = builder.get(MSIXPackageIdentity::class.java, "!msixPackageIdentity")
      ))
    }
  }
}
