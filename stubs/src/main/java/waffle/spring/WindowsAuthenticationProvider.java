// Stand-in for waffle-spring-security (not on the registry): authenticates a user name and
// password against Windows, which needs a Windows host; elsewhere the logon is refused.
package waffle.spring;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;

import waffle.windows.auth.IWindowsAuthProvider;

public class WindowsAuthenticationProvider implements AuthenticationProvider {
    private IWindowsAuthProvider authProvider;

    public void setAuthProvider(IWindowsAuthProvider authProvider) {
        this.authProvider = authProvider;
    }

    @Override
    public Authentication authenticate(Authentication authentication) {
        throw new AuthenticationServiceException("Windows logon needs a Windows host");
    }

    @Override
    public boolean supports(Class<?> authentication) {
        return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
    }
}
