package tables;

import java.util.LinkedHashMap;

/**
 * Flags by section name; none are known, and nothing reads them.
 */
public final class SectionFlagMap extends LinkedHashMap {
}
