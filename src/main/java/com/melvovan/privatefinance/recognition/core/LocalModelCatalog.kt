/*
 * Holds a fixed list of validated model manifests and answers whether a given manifest exactly
 * matches one of them.
 */
package com.melvovan.privatefinance.recognition.core

class LocalModelCatalog(manifests: List<LocalModelManifest>) {
    private val approved = manifests.map { it.copy(files = it.files.toList(), supportedAbis = it.supportedAbis.toSet()) }
    init {
        // Each id and version pair may appear once.
        require(approved.map { it.id to it.version }.distinct().size == approved.size)
        approved.forEach { require(ModelVerification.validateManifest(it).isEmpty()) }
    }
    fun approves(manifest: LocalModelManifest): Boolean = approved.any { it == manifest }
    companion object { val EMPTY = LocalModelCatalog(emptyList()) }
}
