/*
 * Checks game data through the game's own code. The private assembleSprites is called by
 * reflection for every combination of dial values that dialLimits allows, and each part it returns
 * must be a sprite with a non-empty image. writeCrc32 must fill a palette chunk's last four bytes
 * with the same checksum that CRC32 computes.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.zip.CRC32;

import org.junit.Test;

/** The data the game reads, through the game's own loaders. */
public class ResourceTest {

    @Test
    public void everyContestantDialValueBuildsRecolouredParts() throws Exception {
        GameDriver.firstStartToMenu("app.jad");
        Method assemble = GameScreen.class.getDeclaredMethod("assembleSprites",
                byte.class, byte.class, byte.class, byte.class, byte.class, byte.class, int.class);
        assemble.setAccessible(true);
        byte[] limits = (byte[]) GameDriver.field("dialLimits");
        // Entries 0, 1, 2, 3 and 6 of dialLimits bound the loops, while entries 4 and 5 are moduli
        // for the two derived arguments.
        for (byte kind = 0; kind < limits[0]; kind++) {
            for (byte frame = 0; frame < limits[1]; frame++) {
                for (byte block = 0; block < limits[2]; block++) {
                    for (byte colour = 0; colour < limits[3]; colour++) {
                        for (byte mode = 0; mode < limits[6]; mode++) {
                            Sprite[] parts = (Sprite[]) assemble.invoke(GameScreen.instance,
                                    kind, block, colour, (byte) (block % limits[4]), (byte) (colour % limits[5]), frame, mode);
                            for (int i = 0; i < parts.length; i++) {
                                assertNotNull(kind + "/" + frame + "/" + block + "/" + colour + " part " + i, parts[i]);
                                assertTrue(parts[i].image.getWidth() > 0);
                            }
                        }
                    }
                }
            }
        }
    }

    @Test
    public void thePaletteChecksumIsThePngCrc() {
        // The last four bytes are the slot writeCrc32 fills. The checksum covers the type PLTE and
        // then every byte before that slot, nine here, and is stored big-endian in bytes 9..12.
        byte[] palette = {0, 0, 0, 10, 20, 30, (byte) 200, (byte) 100, 50, 0, 0, 0, 0};
        SpriteGameCanvas.writeCrc32(palette);
        CRC32 crc = new CRC32();
        crc.update(new byte[] {'P', 'L', 'T', 'E'});
        crc.update(palette, 0, palette.length - 4);
        long value = crc.getValue();
        assertEquals((byte) (value >> 24), palette[9]);
        assertEquals((byte) (value >> 16), palette[10]);
        assertEquals((byte) (value >> 8), palette[11]);
        assertEquals((byte) value, palette[12]);
    }
}
