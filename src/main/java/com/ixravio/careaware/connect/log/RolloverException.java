package com.ixravio.careaware.connect.log;

/**
 * RolloverException is thrown when the rollover from one file to the next fails.
 */
public class RolloverException extends RuntimeException
{

}
