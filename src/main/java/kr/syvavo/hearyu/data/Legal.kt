package kr.syvavo.hearyu.data

/**
 * Static legal-document URLs + consent-gate logic.
 */
object Legal {
    const val PRIVACY_URL = "https://service.example/privacy.html"
    const val TERMS_URL = "https://service.example/terms.html"

    // Current consent version; a differing stored stamp re-enters the consent gate.
    const val CONSENT_VERSION = ""

    /**
     * Gate predicate over the profile's stored consent stamp. Re-consent when it differs from the
     * current [CONSENT_VERSION].
     */
    fun needsConsent(agreed: String): Boolean = agreed != CONSENT_VERSION
}
