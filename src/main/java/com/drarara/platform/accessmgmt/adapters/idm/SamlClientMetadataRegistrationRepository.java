/*
 * Builds Spring SAML relying-party registrations on demand from the IdP settings returned by
 * IdentityManagementQueryService. The settings are read again on each lookup or iteration, and
 * nothing is cached. Each registration gets placeholder asserting-party values plus the service
 * provider's entity id, binding and assertion consumer URL. Signing and decryption credentials are
 * added only when the settings carry them, and SamlCredentialProvider resolves them from secrets.
 * A lookup by id accepts any SAML-based settings, but iteration yields only manual-setup settings.
 */
package com.drarara.platform.accessmgmt.adapters.idm;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.drarara.platform.idm.service.login.IdentityManagementQueryService;
import com.drarara.platform.idm.service.login.data.BaseSamlIdPSettingsData;
import com.drarara.platform.idm.service.login.data.SamlAssertionEncryptionData;
import com.drarara.platform.idm.service.login.data.SamlAuthnRequestSignatureData;
import com.drarara.platform.idm.service.login.data.SamlIdPManualSetupBasedSettingsData;

import java.util.Iterator;

import javax.annotation.Nonnull;

import org.springframework.security.saml2.core.Saml2X509Credential;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrationRepository;
import org.springframework.security.saml2.provider.service.registration.Saml2MessageBinding;

public class SamlClientMetadataRegistrationRepository implements RelyingPartyRegistrationRepository, Iterable<RelyingPartyRegistration> {

    private final IdentityManagementQueryService identityManagementQueryService;
    private final SamlCredentialProvider samlCredentialProvider;

    public SamlClientMetadataRegistrationRepository(IdentityManagementQueryService identityManagementQueryService, SecretManagementHelper secretManagementHelper) {
        this.identityManagementQueryService = Preconditions.checkNotNull(identityManagementQueryService);
        // The credential provider shares the secret helper, and this repository alone uses it.
        this.samlCredentialProvider = new SamlCredentialProvider(secretManagementHelper);
    }

    /**
     * The whole authentication configuration is fetched for every lookup, so configuration changes
     * show up on the next call.
     */
    @Override
    public RelyingPartyRegistration findByRegistrationId(String registrationId) {

        // An unknown name, or one whose settings are not SAML-based, has no registration.
        return identityManagementQueryService.authenticationConfigData().idPSettingsByIdPName().get(registrationId) instanceof BaseSamlIdPSettingsData idp
                ? toRelyingPartyRegistration(registrationId, idp) : null;
    }

    /**
     * Builds a new lazy stream per call. Entries that are not SamlIdPManualSetupBasedSettingsData,
     * including null values, are skipped, so some ids that findByRegistrationId resolves never
     * appear here.
     */
    @Override
    @Nonnull
    public Iterator<RelyingPartyRegistration> iterator() {

        return identityManagementQueryService
                .authenticationConfigData()
                .idPSettingsByIdPName()
                .entrySet().stream()
                .filter(e -> e.getValue() instanceof SamlIdPManualSetupBasedSettingsData)
                .map(e -> toRelyingPartyRegistration(e.getKey(), (SamlIdPManualSetupBasedSettingsData) e.getValue()))
                .iterator();
    }

    /**
     * Fails fast with the IdP name when the settings are null. Otherwise it starts a builder whose
     * asserting-party side holds fixed placeholder values and the embedded verification
     * certificate, not real IdP data.
     */
    private RelyingPartyRegistration.Builder relyingPartyRegistrationBuilder(String idpName, BaseSamlIdPSettingsData base) {
        if (base == null) {
            throw new IllegalStateException("No idp configured for " + idpName);
        }
        return RelyingPartyRegistration
                .withRegistrationId(idpName)
                .assertingPartyMetadata(config -> config.entityId("fakeForMetadata"))
                .assertingPartyMetadata(config -> config.singleSignOnServiceLocation("fakeForMetadata"))
                .assertingPartyMetadata(config -> config.verificationX509Credentials(c -> c.add(samlCredentialProvider.getFakeVerificationCertificate())));

    }

    private RelyingPartyRegistration toRelyingPartyRegistration(String idpName, BaseSamlIdPSettingsData idp) {

        // Enum conversion is by name, so the settings' binding type name must exactly match a
        // Saml2MessageBinding constant such as POST or REDIRECT. Otherwise valueOf throws
        // IllegalArgumentException.
        RelyingPartyRegistration.Builder builder = relyingPartyRegistrationBuilder(idpName, idp)
                .entityId(idp.serviceProviderEntityId())
                .assertionConsumerServiceBinding(Saml2MessageBinding.valueOf(idp.protocolBindingType().name()))
                .assertionConsumerServiceLocation(idp.assertionConsumerServiceUrl());

        SamlAuthnRequestSignatureData signingData = idp.authnRequestSigningData();
        // The signed-request flag follows the presence of signing data: true exactly when signing
        // settings exist.
        builder.assertingPartyMetadata(config -> config.wantAuthnRequestsSigned(signingData != null));
        if (signingData != null) {
            // Resolves and parses the signing key and certificate while the builder is configured,
            // so a bad secret fails this lookup with IllegalStateException.
            builder.signingX509Credentials(c -> c.add(samlCredentialProvider.getCredentialsCertificate(signingData.signaturePrivateKey(), signingData.signaturePublicKey(), Saml2X509Credential.Saml2X509CredentialType.SIGNING)));
            // Only a non-empty algorithm is added. With none, the library's default signing
            // algorithms stay in place.
            if (!Strings.isNullOrEmpty(signingData.signatureAlgoType())) {
                builder.assertingPartyMetadata(config -> config.signingAlgorithms(l -> l.add(signingData.signatureAlgoType())));
            }
        }

        SamlAssertionEncryptionData encryptionData = idp.assertionEncryptionData();
        if (encryptionData != null) {
            // With encryption data present, the private key is used to decrypt assertions, paired
            // with the configured certificate.
            builder.decryptionX509Credentials(c -> c.add(samlCredentialProvider.getCredentialsCertificate(encryptionData.assertionDecryptionPrivateKey(), encryptionData.assertionEncryptionPublicKey(), Saml2X509Credential.Saml2X509CredentialType.DECRYPTION)));
        }


        return builder.build();

    }
}
