package hydraulic.conveyor.win

import hydraulic.conveyor.config.views.AppConfig

/** The package identity that Windows manifests name: `app.rdns-name`, and `CN=` the vendor as publisher. */
class MSIXPackageIdentity(appConfig: AppConfig) {
    val applicationId: String = appConfig.fsname.filter { it.isLetterOrDigit() }.ifEmpty { "App" }
    val publisher: String = "CN=${appConfig.vendor}"
    val identityName: String = appConfig.rdnsName

    companion object {
        /** For example `my-tool.exe` with application id `App` gives `App.mytool`. */
        fun exeNameToAppId(exeName: String, applicationId: String): String =
            "$applicationId.${exeName.substringBeforeLast('.').filter { it.isLetterOrDigit() }}"
    }
}
