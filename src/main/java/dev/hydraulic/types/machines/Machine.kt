package dev.hydraulic.types.machines

enum class OperatingSystems { Windows, MacOS }

enum class CPUArchitecture(val identifier: String) { AMD64("amd64"), AARCH64("aarch64") }

/** An operating system and CPU pair that a package is built for, written like `windows.amd64`. */
data class Machine(val os: OperatingSystems, val cpu: CPUArchitecture) {
    override fun toString() = "${if (os == OperatingSystems.MacOS) "mac" else "windows"}.${cpu.identifier}"
}
