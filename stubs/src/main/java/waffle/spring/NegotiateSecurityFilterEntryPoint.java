// Stand-in for waffle-spring-security (not on the registry): asks the browser for a Negotiate or
// NTLM logon.
package waffle.spring;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;

public class NegotiateSecurityFilterEntryPoint implements AuthenticationEntryPoint {
    @Override
    public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException authException) throws IOException {
        response.addHeader("WWW-Authenticate", "Negotiate");
        response.addHeader("WWW-Authenticate", "NTLM");
        response.setHeader("Connection", "keep-alive");
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }
}
