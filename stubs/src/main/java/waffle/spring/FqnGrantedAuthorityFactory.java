// Stand-in for waffle-spring-security (not on the registry): how Windows group names become
// authorities: a prefix, upper-cased or not.
package waffle.spring;

public class FqnGrantedAuthorityFactory {
    private final String prefix;
    private final boolean convertToUpperCase;

    public FqnGrantedAuthorityFactory(String prefix, boolean convertToUpperCase) {
        this.prefix = prefix;
        this.convertToUpperCase = convertToUpperCase;
    }
}
