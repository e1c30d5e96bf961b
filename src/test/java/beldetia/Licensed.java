/*
 * Test helpers: open() makes LicenseHandler.getInstance return a Mockito mock so licence checks
 * pass, and read() parses text of a named format into a Molecule.
 */
package beldetia;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.mockito.MockedStatic;

/** Test helper: the licence check passes inside a test only, through Mockito's static mock. */
public final class Licensed {

    /**
     * Close the handle, as the tests do with try-with-resources; until then the static mock is
     * active on the calling thread.
     */
    public static MockedStatic<LicenseHandler> open() {
        MockedStatic<LicenseHandler> handler = mockStatic(LicenseHandler.class);
        handler.when(LicenseHandler::getInstance).thenReturn(mock(LicenseHandler.class));
        return handler;
    }

    public static Molecule read(String text, String format) throws IOException {
        return new MolImporter(new ByteArrayInputStream(text.getBytes()), format).read();
    }
}
