/*
 * Builds Spring Security SAML relying-party registrations from the identity-management
 * authentication config, keyed by IdP name. Both lookup by id and iteration read the config on
 * every call and pass each SAML IdP's settings to toRelyingPartyRegistration. That method starts
 * from a builder chosen by settings type, then adds the service-provider entity id, the assertion
 * consumer binding and URL, and optional signing and decryption credentials. Certificates and keys
 * come from a SamlCredentialProvider built over the given SecretManagementHelper. This class
 * stores no registrations, so a config change takes effect on the next call.
 */
package com.drarara.platform.accessmgmt.adapters.idm;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.drarara.platform.idm.service.login.IdentityManagementQueryService;
import com.drarara.platform.idm.service.login.data.BaseSamlIdPSettingsData;
import com.drarara.platform.idm.service.login.data.SamlAssertionEncryptionData;
import com.drarara.platform.idm.service.login.data.SamlAuthnRequestSignatureData;
import com.drarara.platform.idm.service.login.data.SamlIdPManualSetupBasedSettingsData;
import com.drarara.platform.idm.service.login.data.SamlIdPMetadataUrlBasedSettingsData;

import java.util.Iterator;

import javax.annotation.Nonnull;

import org.springframework.security.saml2.core.Saml2X509Credential;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrationRepository;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrations;
import org.springframework.security.saml2.provider.service.registration.Saml2MessageBinding;

public class SamlRegistrationRepository implements RelyingPartyRegistrationRepository, Iterable<RelyingPartyRegistration> {

  private final IdentityManagementQueryService identityManagementQueryService;

  private final SamlCredentialProvider samlCredentialProvider;

  /**
   * Only the query service is checked for null. The secrets helper goes to a new
   * SamlCredentialProvider that this repository owns and uses for every certificate it builds.
   */
  public SamlRegistrationRepository(IdentityManagementQueryService identityManagementQueryService, SecretManagementHelper secretManagementHelper) {
    this.identityManagementQueryService = Preconditions.checkNotNull(identityManagementQueryService);

    samlCredentialProvider = new SamlCredentialProvider(secretManagementHelper);
  }

  @Override
  public RelyingPartyRegistration findByRegistrationId(String registrationId) {
    // An unknown id, or one whose settings are not a BaseSamlIdPSettingsData, has no registration.
    return identityManagementQueryService.authenticationConfigData()
        .idPSettingsByIdPName()
        .get(registrationId) instanceof BaseSamlIdPSettingsData idp ? toRelyingPartyRegistration(registrationId, idp) : null;
  }

  @Nonnull
  @Override
  public Iterator<RelyingPartyRegistration> iterator() {
    // Yields only manual-setup IdPs. Metadata-URL IdPs, which findByRegistrationId does resolve,
    // are skipped, and so are non-SAML entries. Each registration is built lazily as the iterator
    // advances, so a config error surfaces at that step rather than here.
    return identityManagementQueryService.authenticationConfigData().idPSettingsByIdPName().entrySet().stream()
        .filter(e -> e.getValue() instanceof SamlIdPManualSetupBasedSettingsData)
        .map(e -> toRelyingPartyRegistration(e.getKey(), (SamlIdPManualSetupBasedSettingsData) e.getValue()))
        .iterator();
  }

  /**
   * Chooses how the asserting-party side is described, based on the concrete settings type. The
   * caller then adds the service-provider side to the returned builder.
   */
  private RelyingPartyRegistration.Builder relyingPartyRegistrationBuilder(String idpName, BaseSamlIdPSettingsData base) {

    return switch (base) {
      // No IdP of that name exists in the config.
      case null -> throw new IllegalStateException("No idp configured for " + idpName);
      // Each assertingPartyMetadata call applies to the same asserting-party builder, so the three
      // settings accumulate. The verification certificate is built from the IdP's response
      // signature public key.
      case SamlIdPManualSetupBasedSettingsData idp -> RelyingPartyRegistration.withRegistrationId(idpName)
          .assertingPartyMetadata(config -> config.entityId(idp.idpEntityId()))
          .assertingPartyMetadata(config -> config.singleSignOnServiceLocation(
              idp.webSsoEndpoint()))
          .assertingPartyMetadata(config -> config.verificationX509Credentials(
              c -> c.add(samlCredentialProvider.getVerificationCertificate(idp.responseSignaturePublicKey()))));
      // Asserting-party details come from the metadata at the URL, which is read each time this
      // case runs. The registration id is then set to the IdP name so it matches the key used for
      // lookup.
      case SamlIdPMetadataUrlBasedSettingsData idp -> RelyingPartyRegistrations.fromMetadataLocation(idp.idpMetadataUrl())
          .registrationId(idpName);
      // Any other subclass of the base settings type is rejected rather than given a partial
      // registration.
      default ->
          throw new IllegalStateException("Not supported " + base.getClass().getName());
    };
  }

  private RelyingPartyRegistration toRelyingPartyRegistration(String idpName, BaseSamlIdPSettingsData idp) {
    // The binding is mapped by enum constant name: a protocol binding type named POST becomes
    // Saml2MessageBinding.POST. A name with no matching constant makes valueOf throw
    // IllegalArgumentException.
    RelyingPartyRegistration.Builder builder = relyingPartyRegistrationBuilder(idpName, idp)
        .entityId(idp.serviceProviderEntityId())
        .assertionConsumerServiceBinding(Saml2MessageBinding.valueOf(idp.protocolBindingType().name()))
        .assertionConsumerServiceLocation(idp.assertionConsumerServiceUrl());

    final SamlAuthnRequestSignatureData signingData = idp.authnRequestSigningData();
    // The IdP is told signed AuthnRequests are expected exactly when signing data is configured,
    // and in that case the matching signing credential is added below.
    builder.assertingPartyMetadata(config -> config.wantAuthnRequestsSigned(
            signingData != null));
    if (signingData != null) {
      builder.signingX509Credentials(c -> c.add(
              samlCredentialProvider.getCredentialsCertificate(
                  signingData.signaturePrivateKey(),
                  signingData.signaturePublicKey(),
                  Saml2X509Credential.Saml2X509CredentialType.SIGNING)
          )
      );
      // The algorithm is added only when it is neither null nor empty. Otherwise the asserting
      // party's algorithm list is left as the builder had it.
      if (!Strings.isNullOrEmpty(signingData.signatureAlgoType())) {
        builder.assertingPartyMetadata(config -> config.signingAlgorithms(l -> l.add(signingData.signatureAlgoType())));
      }

    }

    final SamlAssertionEncryptionData encryptionData = idp.assertionEncryptionData();
    // Without encryption data no decryption credential is registered. When present, the decryption
    // private key is paired with the encryption public key under the DECRYPTION type.
    if (encryptionData != null) {
      builder.decryptionX509Credentials(c -> c.add(
              samlCredentialProvider.getCredentialsCertificate(
                  encryptionData.assertionDecryptionPrivateKey(),
                  encryptionData.assertionEncryptionPublicKey(),
                  Saml2X509Credential.Saml2X509CredentialType.DECRYPTION)
          )
      );
    }

    return builder.build();
  }
}
