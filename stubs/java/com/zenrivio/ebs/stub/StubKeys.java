/*
 * Stand-in for the server the program administers: its key ring. PLACEHOLDER being written.
 */
package com.zenrivio.ebs.stub;

import org.w3c.dom.Element;

class StubKeys
{
    void handle(String type, Element data, Element response)
        throws StubServer.Failure
    {
        if (type.equals("keys-summary"))
        {
            response.appendChild(response.getOwnerDocument().createElement("keys"));
            return;
        }
        throw new StubServer.Failure(1, "Unknown command " + type);
    }
}
