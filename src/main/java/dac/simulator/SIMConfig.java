/*
 * Loads and saves simulator settings between an XML properties file and a shared CrankinJuice
 * object. load reads the file through readConfig, which tries three parsers in turn. It then
 * copies each known key into the shared object through typed helpers that fall back to a default
 * when a key is absent, empty or unparsable. save gathers the same settings from the shared object
 * into a LinkedHashMap in a fixed order and writes that map as XML by hand, escaping each key and
 * value. Parameter entries use the names the shared object reports, so that part of the key set
 * follows its parameter list.
 */
package dac.simulator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.InvalidPropertiesFormatException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads and writes an XML "properties" document in which top-level keys are
 * ordered (SERIES, SOFTWARETYPE, VERSION, MLANPORT, …). Standard {@code storeToXML}
 * does not preserve insertion order ({@code Properties}
 * extends {@link java.util.Hashtable}); this class writes from an ordered map instead.
 * Reading tries {@link Properties#loadFromXML}, then a lenient DOM parse, then
 * the plain properties format.
 */
class SIMConfig {

	/**
	 * load and save must use these same strings for a setting to round-trip. For example, the
	 * WORKORDER constant maps to the key WORKORDERNUMBER in the file.
	 */
	private static final String SERIES = "SERIES";
	private static final String ID = "ID";
	private static final String MLANPORT = "MLANPORT";
	/** Legacy key, read only when MLANPORT is absent. */
	private static final String PORT_LEGACY = "PORT";
	private static final String MODBUS_ENABLED = "MODBUS_ENABLED";
	private static final String MODBUS_PORT = "MODBUS_PORT";
	private static final String MODE = "MODE";
	private static final String VERSION = "VERSION";
	private static final String SYSTEMTYPE = "SYSTEMTYPE";
	private static final String SOFTWARETYPE = "SOFTWARETYPE";
	private static final String RECIPENUMBER = "RECIPENUMBER";
	private static final String OPERATORNUMBER = "OPERATORNUMBER";
	private static final String WORKORDER = "WORKORDERNUMBER";
	private static final String BATCHWEIGHT = "BATCHWEIGHT";
	private static final String VARY_TOTALS = "VARY_TOTALS";

	private static final String CYCLETIME = "CYCLETIME";
	private static final String CYCLES = "CYCLES";
	private static final String OUTPUT = "OUTPUTSTATUS";
	private static final String ALARM = "ALARMSTATUS";
	private static final String SENSOR = "SENSORSTATUS";
	private static final String WTUNIT = "WEIGHTUNIT";

	private static final String CLEARFLAGS = "CLEARFLAGS";
	private static final String MAX_THROUGHPUT = "MAX_THROUGHPUT";

    /**
     * A missing or empty value gives the default; otherwise the trimmed text is parsed, so " 42 "
     * reads as 42. A value made only of spaces passes the length check, trims to empty and fails
     * parsing, so it also yields the default, but with a warning printed.
     */
    private static int readConfigInt(Properties cfg, String key, int defaultValue) {
        try {
            String value = cfg.getProperty(key);
            return (value != null && value.length() > 0) ? Integer.parseInt(value.trim()) : defaultValue;
        } catch (NumberFormatException e) {
            System.err.println("Invalid value for key: " + key);
            return defaultValue;
        }
    }

    /**
     * Follows the same rules as readConfigInt, but for 64-bit values such as totals and
     * MAX_THROUGHPUT, which may exceed the int range.
     */
    private static long readConfigLong(Properties cfg, String key, long defaultValue) {
        try {
            String value = cfg.getProperty(key);
            return (value != null && value.length() > 0) ? Long.parseLong(value.trim()) : defaultValue;
        } catch (NumberFormatException e) {
            System.err.println("Invalid value for key: " + key);
            return defaultValue;
        }
    }

    /**
     * After trimming, only true and yes (in any case) and the exact text 1 count as true. Any
     * other non-empty text, such as on or 2, reads as false even when the default is true.
     */
    private static boolean readConfigBoolean(Properties cfg, String key, boolean defaultValue) {
        String v = cfg.getProperty(key);
        if (v == null || v.length() <= 0) {
            return defaultValue;
        }
        return "true".equalsIgnoreCase(v.trim()) || "1".equals(v.trim()) || "yes".equalsIgnoreCase(v.trim());
    }

    /**
     * Unlike the numeric readers, this check treats a whitespace-only value as absent.
     */
    private static boolean hasKey(Properties cfg, String key) {
        String v = cfg.getProperty(key);
        return v != null && v.trim().length() > 0;
    }

    /**
     * The XML result is kept only if it holds at least one entry. An empty XML file, a format
     * rejection or an I/O error all fall through to the DOM parse. If that is also empty, the file
     * is read as plain key=value properties. The last stage's result is returned even when empty,
     * and load treats empty as failure.
     */
    private static Properties readConfig(String file) {
        Properties cfg = new Properties();
        try (FileInputStream fin = new FileInputStream(file)) {
            cfg.loadFromXML(fin);
            if (!cfg.isEmpty()) {
                return cfg;
            }
        } catch (InvalidPropertiesFormatException e) {
            // Fall through to the lenient DOM parser below.
            System.err.println("Warning: loadFromXML rejected " + file + " — trying DOM entry parse");
        } catch (IOException e) {
            System.err.println("Error loading XML configuration file: " + file);
        }

        Properties domCfg = readConfigViaDom(file);
        if (!domCfg.isEmpty()) return domCfg;

        try (FileInputStream fin = new FileInputStream(file)) {
            cfg = new Properties();
            cfg.load(fin);
        } catch(IOException e) {
            System.err.println("Error loading configuration file: " + file);
        }
        return cfg;
    }

    /** Lenient DOM-based parse: reads <entry key="..."> elements without enforcing the JDK's strict XML properties format. */
    private static Properties readConfigViaDom(String file) {
        Properties props = new Properties();
        try {
            // External DTD loading and external entities are switched off, so parsing does not
            // fetch the DTD or expand outside entities. Each setFeature call is wrapped on its own
            // because a parser that lacks one feature throws, and the remaining features should
            // still be applied.
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setValidating(false);
            dbf.setNamespaceAware(false);
            try { dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); } catch (Exception ignore) {}
            try { dbf.setFeature("http://xml.org/sax/features/external-general-entities", false); } catch (Exception ignore) {}
            try { dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false); } catch (Exception ignore) {}
            DocumentBuilder builder = dbf.newDocumentBuilder();
            Document doc;
            try (FileInputStream fin = new FileInputStream(file)) {
                doc = builder.parse(fin);
            }
            // getElementsByTagName finds entry elements at any depth, not just directly under
            // properties. A repeated key keeps the value of its last occurrence. Values are
            // trimmed, so surrounding whitespace and line breaks are dropped.
            NodeList entries = doc.getElementsByTagName("entry");
            for (int i = 0; i < entries.getLength(); i++) {
                Node n = entries.item(i);
                if (!(n instanceof Element)) continue;
                Element e = (Element) n;
                String key = e.getAttribute("key");
                if (key == null || key.length() == 0) continue;
                String value = e.getTextContent();
                if (value == null) value = "";
                props.setProperty(key, value.trim());
            }
            if (!props.isEmpty()) {
                System.out.println("Loaded " + props.size() + " entries from " + file + " via DOM parser");
            }
        } catch (Exception ex) {
            System.err.println("DOM parse failed for " + file + ": " + ex.getMessage());
        }
        return props;
    }

    /**
     * Returns false without touching shared when the path is null, empty, not a regular file, or
     * yields no entries. Otherwise it applies every setting and returns true.
     */
    static boolean load(String file, CrankinJuice shared) {
        if (file == null || file.length() == 0) {
            return false;
        }
        File f = new File(file);
        if (!f.isFile()) {
            return false;
        }
        Properties cfg = readConfig(file);

        if (cfg.isEmpty()) {
            System.err.println("Config file unreadable or empty: " + file);
            return false;
        }

        // SERIES is passed on as text and defaults to 200 when absent; ID defaults to 1.
        shared.setModel(cfg.getProperty(SERIES, "200"));
        shared.setId(readConfigInt(cfg, ID, 1));

        // MLAN and Modbus port section
        if (hasKey(cfg, MLANPORT)) {
            // MLANPORT takes precedence over the older PORT key. When neither key is present, the
            // port already held by shared is left as is. A present but unparsable value sets the
            // port to 0.
            shared.setPort(readConfigInt(cfg, MLANPORT, 0));
        } else if (hasKey(cfg, PORT_LEGACY)) {
            shared.setPort(readConfigInt(cfg, PORT_LEGACY, 0));
        }
        // Modbus stays off unless it is explicitly enabled, and its port defaults to 502.
        shared.setModbusEnabled(readConfigBoolean(cfg, MODBUS_ENABLED, false));
        shared.setModbusPort(readConfigInt(cfg, MODBUS_PORT, 502));
        System.out.println("SIMConfig.load " + file + " ID=" + shared.getDevId()
                + " MLANPORT/PORT present=" + (hasKey(cfg, MLANPORT) || hasKey(cfg, PORT_LEGACY))
                + " mlan=" + shared.getPort()
                + " MODBUS_ENABLED=" + shared.isModbusEnabled()
                + " MODBUS_PORT=" + shared.getModbusPort());

        shared.setBlenderMode(readConfigInt(cfg, MODE, 0));

        // VERSION is applied only when non-empty, so a blank entry keeps the existing version.
        String s = cfg.getProperty(VERSION);
        if (s != null && s.length() > 0) {
            shared.setVersion(s);
        }

        shared.setSystemType(readConfigInt(cfg, SYSTEMTYPE, 2));
        // The software type must be set here, before the loop below, because the loop reads it
        // back to decide whether hopper types are loaded.
        shared.setSoftwareType(readConfigInt(cfg, SOFTWARETYPE, 12));

        shared.setRecipeNumber(readConfigInt(cfg, RECIPENUMBER, 0));
        shared.setOperatorNumber(readConfigInt(cfg, OPERATORNUMBER, 0));
        shared.setWorkOrderNumber(readConfigInt(cfg, WORKORDER, 0));
        shared.setBatchWeight(readConfigInt(cfg, BATCHWEIGHT, 20000));
        shared.setVaryTotals(readConfigBoolean(cfg, VARY_TOTALS, false));

        shared.setCycleTime(readConfigInt(cfg, CYCLETIME, 0));
        shared.setCycles(readConfigInt(cfg, CYCLES, 0));

        shared.setOutputStatus(readConfigInt(cfg, OUTPUT, 0));
        shared.setAlarmStatus(readConfigInt(cfg, ALARM, 0));
        shared.setSensorStatus(readConfigInt(cfg, SENSOR, 0));
        shared.setWeightUnit(readConfigInt(cfg, WTUNIT, 0));

        shared.writeTotalsFlags(readConfigInt(cfg, CLEARFLAGS, 0));

        shared.setMaxThroughput(readConfigLong(cfg, MAX_THROUGHPUT, 2268000L));

        // There are twelve slots, indexed 0 to 11 in shared but numbered 1 to 12 in the keys, so
        // SETTING1 goes to slot 0. Hopper types are read only for software type 12; for any other
        // type, their entries in the file are ignored.
        for (int i = 0; i < 12; i++) {
            String key;
            if (shared.getSoftwareType() == 12) {
                key = "HOPPERTYPE" + (i+1);
                shared.setHopperType(i, readConfigInt(cfg, key, 0));
            }

            key = "SETTING" + (i+1);
            shared.setSetting(i, readConfigInt(cfg, key, 0));

            key = "TOTAL" + (i+1);
            shared.setTotal(i, readConfigLong(cfg, key, 0));
        }

        // Each parameter's current value serves as its default, so a name missing from the file
        // keeps the value it already had. Names are looked up exactly as reported, including any
        // trailing space.
        for (String paramName: shared.getParameterNames()) {
            shared.setParameter(paramName, readConfigInt(cfg, paramName, shared.getParameter(paramName)));
        }

        return true;
    }



	/**
	 * A null or empty path writes nothing; an existing file is replaced. Fields are put in the
	 * order they should appear in the file, which differs from the order load reads them.
	 */
	static void save(String file, CrankinJuice shared) {
		if (file == null || file.length() == 0) {
			return;
		}

		LinkedHashMap<String, String> ordered = new LinkedHashMap<>();

		put(ordered, SERIES, String.valueOf(shared.getModel()));
		put(ordered, SOFTWARETYPE, String.valueOf(shared.getSoftwareType()));
		put(ordered, VERSION, shared.getVersion());
		put(ordered, MLANPORT, String.valueOf(shared.getPort()));
		put(ordered, MODBUS_ENABLED, String.valueOf(shared.isModbusEnabled()));
		put(ordered, MODBUS_PORT, String.valueOf(shared.getModbusPort()));

		for (int i = 1; i <= 12; i++) {
			put(ordered, "SETTING" + i, String.valueOf(shared.getSetting(i - 1)));
		}

		for (int i = 1; i <= 12; i++) {
			// All twelve hopper types are written whatever the software type, though load reads
			// them back only for type 12.
			put(ordered, "HOPPERTYPE" + i, String.valueOf(shared.getHopperType(i - 1).getValue()));
		}

		put(ordered, SYSTEMTYPE, String.valueOf(shared.getSystemType()));

		for (int i = 1; i <= 12; i++) {
			put(ordered, "TOTAL" + i, String.valueOf(shared.getTotal(i - 1)));
		}

		put(ordered, RECIPENUMBER, String.valueOf(shared.getRecipeNumber()));
		put(ordered, WORKORDER, String.valueOf(shared.getWorkOrderNumber()));
		put(ordered, OPERATORNUMBER, String.valueOf(shared.getOperatorNumber()));

		// A parameter name equal to a key already added would keep that key's earlier position but
		// overwrite its value, because LinkedHashMap keeps the first insertion order.
		for (String s : shared.getParameterNames()) {
			put(ordered, s, String.valueOf(shared.getParameter(s)));
		}

		put(ordered, ID, String.valueOf(shared.getDevId()));
		put(ordered, MODE, String.valueOf(shared.getBlenderMode()));
		put(ordered, BATCHWEIGHT, String.valueOf(shared.getBatchWeight()));
		put(ordered, VARY_TOTALS, String.valueOf(shared.isVaryTotals()));

		put(ordered, CYCLETIME, String.valueOf(shared.getCycleTime()));
		put(ordered, CYCLES, String.valueOf(shared.getCycles()));

		put(ordered, OUTPUT, String.valueOf(shared.getOutputStatus()));
		put(ordered, ALARM, String.valueOf(shared.getAlarmStatus()));
		put(ordered, SENSOR, String.valueOf(shared.getSensorStatus()));
		put(ordered, WTUNIT, String.valueOf(shared.getWeightUnit()));

		put(ordered, CLEARFLAGS, String.valueOf(shared.getTotalsFlags()));
		put(ordered, MAX_THROUGHPUT, String.valueOf(shared.getMaxThroughput()));

		// I/O errors are printed rather than thrown, so callers cannot tell whether the save
		// succeeded.
		try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			writeOrderedXml(w, ordered);
		} catch(IOException e) {
			System.err.println("Error saving configuration file: " + file);
		}
	}

	/**
	 * A null value drops the entry entirely. For example, a null version leaves VERSION out of the
	 * file, and load then keeps whatever version shared already has.
	 */
	private static void put(Map<String, String> m, String key, String value) {
		if (key == null || value == null) return;
		m.put(key, value);
	}

	/**
	 * The output has no DOCTYPE line and carries a fixed comment element; readConfigViaDom reads
	 * its entry elements either way.
	 */
	private static void writeOrderedXml(Writer w, Map<String, String> entries) throws IOException {
		w.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n");
		w.write("<properties>\n");
		w.write("<comment>G2 WSB Simulator configuration</comment>\n");
		for (Map.Entry<String, String> e : entries.entrySet()) {
			w.write("<entry key=\"");
			w.write(escapeXml(e.getKey()));
			w.write("\">");
			w.write(escapeXml(e.getValue()));
			w.write("</entry>\n");
		}
		w.write("</properties>\n");
	}

	/**
	 * Escapes the five XML special characters so keys and values survive inside attributes and
	 * text. For example, a&b becomes a&amp;b, and a quote in a key cannot end the key attribute
	 * early. Null becomes an empty string, and the extra 8 capacity only reduces regrowth of the
	 * builder.
	 */
	private static String escapeXml(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length() + 8);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
