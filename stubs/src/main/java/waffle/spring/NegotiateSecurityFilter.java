// Stand-in for waffle-spring-security (not on the registry): the Negotiate/NTLM filter. A
// Windows logon needs a Windows host with its security support provider, which these machines
// lack, so the exchange itself is not rebuilt: requests go on down the chain unauthenticated.
package waffle.spring;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.GenericFilterBean;

public class NegotiateSecurityFilter extends GenericFilterBean {
    private FqnGrantedAuthorityFactory grantedAuthorityFactory = new FqnGrantedAuthorityFactory("ROLE_", true);

    public void setGrantedAuthorityFactory(FqnGrantedAuthorityFactory grantedAuthorityFactory) {
        this.grantedAuthorityFactory = grantedAuthorityFactory;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        chain.doFilter(request, response);
    }

    protected boolean setAuthentication(HttpServletRequest request, HttpServletResponse response, Authentication authentication) {
        SecurityContextHolder.getContext().setAuthentication(authentication);
        return true;
    }
}
