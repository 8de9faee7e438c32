/*
 * Builds the macOS Info.plist for one machine scope, starting from the plist produced by the
 * signing task and threading one immutable ConfigObject through Sparkle update settings, URL
 * scheme handlers and file-association types in that order. The Sparkle steps merge with
 * withFallback, so keys already in the incoming plist always win over the values added here. The
 * URL and document-type steps use withValue and replace those keys outright. After the merges,
 * CFBundleVersion is checked and the result is serialised to Info.plist. Cached results are
 * rebuilt from that written file.
 */
package hydraulic.conveyor.tasks.mac

import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueFactory

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.mimetyped.MimeTypedString

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MacMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.mac.ConfigAsPList
import hydraulic.conveyor.mac.MacKeys
import hydraulic.conveyor.tasks.CanRequireSigningKey
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError

import java.nio.file.Path

@MacMachineScope
class InfoPlistTask(build: ConveyorBuildContext,
                    private val config: MacConfigAccess,
                    private val keys: MacKeys,
                    private val cpu: CPUArchitecture,
                    private val signingInfoPlistTask: SigningInfoPlistTask) : CachedBuildTask<ConfigObject>(build, 6),
    CanRequireSigningKey {

    /**
     * The whole config's string form is the cache key, so any change to the config forces a
     * rebuild.
     */
    override fun getCacheKey() = config.toString()

    /**
     * Reads back the Info.plist that build wrote into the cache entry, rather than storing the
     * ConfigObject separately.
     */
    override fun loadFrom(cacheEntry: Path) =
        plistToConfigValue(cacheEntry.resolve("Info.plist"))

    override fun build(shell: Shell) {
        var plistData = signingInfoPlistTask.result
        plistData = configureSparkle(plistData)
        plistData = maybeConfigureURLHandlers(plistData)
        plistData = maybeConfigureFileAssociations(plistData)

        // Mac bundles only accept version numbers made of dot separated numbers.
        val version = plistData.toConfig().getString("CFBundleVersion")
        // Each dot-separated part must parse as a Kotlin Int. "1.2.3" passes, but "1.2-beta",
        // "1..2", an empty string, or a part too large for Int such as "99999999999" fails.
        UserError.verify(version.split(".").all { it.toIntOrNull() != null },
            "Mac app bundles are picky about version numbers. They must consist solely of numbers separated by dots.\n" +
                    "You are trying to use: $version which doesn't comply with the rules.\n" +
                    "See: https://developer.apple.com/documentation/bundleresources/information_property_list/cfbundleversion\n" +
                    "Or, try overriding `app.mac.info-plist.CFBundleVersion` with a version number they will accept.")

        shell.write("Info.plist", ConfigAsPList.asApplePList(plistData, 4))
    }

    private fun configureSparkle(input: ConfigObject): ConfigObject {
        // Keys from the signing plist take priority, and sparkleOptions only fills in what is
        // absent.
        var plistData = input.withFallback(config.sparkleOptions)

        plistData = configureSparkleModify(plistData,
            "SUFeedURL" to config.sparkleURL(cpu),
            "SUPublicEDKey" to keys.sparklePublicKeyAsString
        )

        // An update site without HTTPS needs an App Transport Security exception.
        val baseURL = config.baseURL
        if (baseURL.scheme != "https") {
            if (baseURL.host !in arrayOf("localhost", "127.0.0.1"))
                PrintUtils.warnOnce("Update serving site ${baseURL.host} doesn't use HTTPS, the resulting app may be insecure.")
            // The host is wrapped in quotes because ConfigFactory.parseMap treats keys as path
            // expressions. An unquoted "updates.example.com" would be split into nested objects
            // instead of forming one domain key.
            plistData = configureSparkleModify(plistData, "NSAppTransportSecurity" to mapOf(
                "NSExceptionDomains" to mapOf(
                    "\"${baseURL.host}\"" to mapOf(
                        "NSIncludesSubdomains" to true,
                        "NSExceptionAllowsInsecureHTTPLoads" to true,
                        "NSThirdPartyExceptionAllowsInsecureHTTPLoads" to true
                    )
                )
            ))
        }

        // The when covers every UpdatesMode value. NONE leaves the three SU keys unset, and
        // because of withFallback the MANUAL and automatic values only apply when the incoming
        // plist lacks them.
        plistData = when (config.updateMode) {
            AppConfig.UpdatesMode.NONE -> plistData
            AppConfig.UpdatesMode.BACKGROUND, AppConfig.UpdatesMode.AGGRESSIVE -> configureSparkleModify(plistData,
                "SUEnableAutomaticChecks" to true,
                "SUAllowsAutomaticUpdates" to true,
                "SUAutomaticallyUpdate" to true
            )
            AppConfig.UpdatesMode.MANUAL -> configureSparkleModify(plistData,
                "SUAutomaticallyUpdate" to false,
                "SUAllowsAutomaticUpdates" to false,
                "SUEnableAutomaticChecks" to false
            )
        }

        // This is true only for AGGRESSIVE. BACKGROUND enables automatic updates as well, but it
        // still writes false here.
        plistData = configureSparkleModify(plistData,
            "COEnableAggressiveUpdates" to (config.updateMode == AppConfig.UpdatesMode.AGGRESSIVE)
        )

        return plistData
    }

    private fun maybeConfigureURLHandlers(plist: ConfigObject): ConfigObject {
        var plistData = plist

        if (config.urlSchemes.isNotEmpty()) {
            // withValue replaces any existing CFBundleURLTypes, so all configured schemes end up
            // in a single entry named after rdnsName.
            plistData = plistData.withValue("CFBundleURLTypes", ConfigValueFactory.fromIterable(listOf(
                ConfigValueFactory.fromMap(mapOf(
                    "CFBundleTypeRole" to "Viewer",
                    "CFBundleURLName" to config.rdnsName,
                    "CFBundleURLSchemes" to config.urlSchemes
                ))
            )))
        }

        return plistData
    }

    private fun maybeConfigureFileAssociations(input: ConfigObject): ConfigObject {
        var plistData = input

        if (config.fileAssociations.isNotEmpty()) {
            // Load the known Uniform Type Identifiers.
            val uttypes = UTTypes.load(plistData.toConfig())

            val utiSet = mutableSetOf<String>()
            for (fileAssociation in config.fileAssociations) {
                // Each association exports at most one new type. This holds either its
                // unrecognised UTI or a name made up from its first unknown extension.
                var unknownUTI: String? = null

                // Check that any provided UTI is real
                if (fileAssociation.uti != null) {
                    if (fileAssociation.uti !in uttypes.identifiers) {
                        // With no extensions and no MIME type, there is nothing to build a
                        // declaration from, so it only warns. The UTI is still listed in
                        // LSItemContentTypes below.
                        if (fileAssociation.extensions.isEmpty() && fileAssociation.mimeType == null) {
                            PrintUtils.warnOnce(MimeTypedString.markdown("Unknown Uniform Type Identifier: `${fileAssociation.uti}`. You might need to define your own data type. See https://help.example/redir/mac-file-associations for help."))
                        } else {
                            unknownUTI = fileAssociation.uti
                            PrintUtils.printInfo(MimeTypedString.markdown("Unknown Uniform Type Identifier: `${fileAssociation.uti}`. For convenience, it will be added to your Info.plist under UTExportedTypeDeclarations. " +
                                    "If you need to fine tune your data type, see https://help.example/redir/mac-file-associations for help."))
                        }
                    }

                    utiSet.add(fileAssociation.uti)
                }

                for (extension in fileAssociation.extensions) {
                    // Find the Apple UTI for the filename extension.
                    val utiFromExtension = uttypes.identifierByExtension[extension]
                    if (utiFromExtension != null) {
                        utiSet.add(utiFromExtension)
                    } else {
                        // No known UTI for this extension: unless this association already has an unknown UTI to
                        // export, make one up from the reverse DNS name and the first such extension.
                        if (unknownUTI == null) {
                            unknownUTI = "${config.rdnsName}.${extension}"
                            PrintUtils.printInfo(MimeTypedString.markdown("Could not find Apple Uniform Type Identifier for file extension `.${extension}`. For convenience, A new one named `${unknownUTI}` " +
                                    "will be added to your Info.plist under UTExportedTypeDeclarations. " +
                                    "If you need to fine tune your data type, see  https://help.example/redir/mac-file-associations for help."))
                        }
                    }
                }

                if (unknownUTI != null) {
                    // first() cannot fail here. An unknownUTI with an empty extension list is only
                    // set when mimeType is non-null, so the Elvis fallback runs only when
                    // extensions exist. For the example above it gives
                    // "application/vnd.com.acme.app.foo".
                    val mimeType = fileAssociation.mimeType ?: "application/vnd.${config.rdnsName}.${fileAssociation.extensions.first()}"
                    // All of the association's extensions are passed, including ones that already
                    // matched a known UTI.
                    plistData = addNewUTType(plistData, unknownUTI, fileAssociation.extensions, mimeType)
                    utiSet.add(unknownUTI)
                }
            }

            // mutableSetOf keeps insertion order and drops duplicates, so a UTI shared by several
            // associations appears once.
            val utis = utiSet.toSet()
            if (utis.isNotEmpty()) {
                // This replaces any existing CFBundleDocumentTypes with one entry that groups
                // every collected UTI.
                plistData = plistData.withValue("CFBundleDocumentTypes", ConfigValueFactory.fromIterable(
                    listOf(
                        mapOf(
                            "CFBundleTypeName" to "file-associations",
                            "LSItemContentTypes" to utis
                        )
                    )
                ))
            }
        }

        return plistData
    }

    private fun addNewUTType(plist: ConfigObject, uti: String, extensions: List<String>, mimeType: String): ConfigObject {
        var plistData = plist

        // Existing declarations are kept and appended to, so each association with an unknown UTI
        // adds one more entry.
        val typeDeclarations = if (plistData.containsKey("UTExportedTypeDeclarations")) {
            plistData.toConfig().getList("UTExportedTypeDeclarations").toMutableList()
        } else {
            mutableListOf<ConfigValue>()
        }
        val type = ConfigValueFactory.fromMap(mapOf(
            "UTTypeConformsTo" to listOf("public.data"),
            "UTTypeIdentifier" to uti,
            "UTTypeTagSpecification" to mapOf(
                "public.filename-extension" to extensions,
                "public.mime-type" to listOf(mimeType)
            )
        ))
        typeDeclarations += type
        plistData = plistData.withValue("UTExportedTypeDeclarations", ConfigValueFactory.fromIterable(typeDeclarations))

        return plistData
    }

    /**
     * Because of withFallback, these pairs only fill keys missing from obj. The keys go through
     * parseMap as path expressions, so a dotted key would nest.
     */
    private fun configureSparkleModify(obj: ConfigObject, vararg pairs: Pair<String, Any>): ConfigObject {
        return obj.withFallback(ConfigFactory.parseMap(mapOf(*pairs)))
    }

}
