// Stand-in for an LDAP / Active Directory server: UnboundID in-memory directory loaded from an LDIF file,
// accepting AD-style "user@domain" simple binds by mapping them to the entry with that userPrincipalName.
package standin.ldap;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DirectoryStandIn {

    private static final Logger LOG = LoggerFactory.getLogger(DirectoryStandIn.class);

    private DirectoryStandIn() {
    }

    public static AutoCloseable start(JsonNode settings) throws Exception {
        final List<String> baseDns = new ArrayList<>();
        final JsonNode baseDn = settings.path("baseDn");
        if (baseDn.isArray()) {
            baseDn.forEach(n -> baseDns.add(n.asText()));
        } else {
            baseDns.add(baseDn.asText("dc=example,dc=com"));
        }
        final int port = settings.path("port").asInt();
        final InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDns.toArray(new String[0]));
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig(
                "ldap", InetAddress.getByName("127.0.0.1"), port, null));
        config.setSchema(null);
        if (settings.hasNonNull("adminDn")) {
            config.addAdditionalBindCredentials(settings.get("adminDn").asText(), settings.path("adminPassword").asText());
        }
        final UpnBindInterceptor interceptor = new UpnBindInterceptor();
        config.addInMemoryOperationInterceptor(interceptor);
        final InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        interceptor.server = server;
        server.importFromLDIF(true, settings.path("ldif").asText("stubs/directory.ldif"));
        server.startListening();
        LOG.info("Directory stand-in listening on ldap://127.0.0.1:{}/ (base {})", port, baseDns);
        return () -> server.shutDown(true);
    }

    /** Rewrites a simple bind as "user@domain" to the DN of the entry whose userPrincipalName matches. */
    private static final class UpnBindInterceptor extends InMemoryOperationInterceptor {

        private volatile InMemoryDirectoryServer server;

        @Override
        public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
            final SimpleBindRequest bind = request.getRequest();
            final String name = bind.getBindDN();
            if (name.indexOf('=') >= 0 || name.indexOf('@') < 0) {
                return;
            }
            for (final DN base : server.getBaseDNs()) {
                final SearchResultEntry entry = server.searchForEntry(
                        base.toString(), SearchScope.SUB, Filter.createEqualityFilter("userPrincipalName", name));
                if (entry != null) {
                    request.setRequest(new SimpleBindRequest(entry.getDN(), bind.getPassword().getValue(),
                            bind.getControls()));
                    return;
                }
            }
            throw new LDAPException(ResultCode.INVALID_CREDENTIALS, "No entry with userPrincipalName " + name);
        }
    }
}
