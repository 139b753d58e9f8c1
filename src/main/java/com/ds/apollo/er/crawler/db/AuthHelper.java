package com.ds.apollo.er.crawler.db;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

/**
 * Database authentication helpers.
 */
public final class AuthHelper
{
    /**
     * @return true when the given password is file based: it names an existing file, which the database reads the
     *         password from, instead of being the password itself
     */
    public static boolean isFilePwd(final String password)
    {
        if (password == null || password.isEmpty())
        {
            return false;
        }
        try
        {
            return Files.isRegularFile(Path.of(password));
        }
        catch (InvalidPathException e)
        {
            return false;
        }
    }

    private AuthHelper()
    {
        // Utility class
    }
}
