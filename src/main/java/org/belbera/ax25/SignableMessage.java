package org.belbera.ax25;

/**
 * A message that may carry a signature made with a shared secret key.
 */
public interface SignableMessage
{
    /**
     * State of a message's signature.
     */
    enum SignatureState
    {
        /** the signature was verified */
        VALID_SIGNATURE,
        /** the signature does not match the message */
        INVALID_SIGNATURE,
        /** an outgoing message that must be signed before it is sent */
        NEEDS_SIGNATURE
    }

    /**
     * @return the state of this message's signature
     */
    SignatureState getSignatureState();
}
