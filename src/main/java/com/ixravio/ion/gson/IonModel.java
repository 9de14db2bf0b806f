package com.ixravio.ion.gson;

/**
 * Base type of the SDK's models that Gson reads from JSON.
 */
public abstract class IonModel {
}
