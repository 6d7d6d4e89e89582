// Stand-in for the repository host: thrown when an authority does not exist.
package org.alfresco.repo.security.authority;

public class UnknownAuthorityException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public UnknownAuthorityException(String message)
    {
        super(message);
    }
}
