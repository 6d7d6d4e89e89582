// Stand-in for the repository host: thrown when the current user lacks a permission.
package org.alfresco.repo.security.permissions;

public class AccessDeniedException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public AccessDeniedException(String message)
    {
        super(message);
    }
}
