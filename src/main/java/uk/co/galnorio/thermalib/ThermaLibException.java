/*
 * Checked exception that carries only the message given to its constructor.
 */
package uk.co.galnorio.thermalib;

public class ThermaLibException extends Exception
{
    public ThermaLibException(String message)
    {
        super(message);
    }
}
