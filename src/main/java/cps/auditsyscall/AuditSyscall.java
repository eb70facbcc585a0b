package cps.auditsyscall;

import cps.ss.SSBook;
import cps.ss.SSCell;
import cps.ss.SSChart;
import cps.ss.SSSheet;
import cps.util.ExtendedEnum;
import cps.util.Sorter;
import cps.util.Text;
import cps.util.XML;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.swing.JFrame;

import mlab.util.ClusteringPanel;
import mlab.util.DateAndTime;

import org.apache.commons.math3.distribution.TDistribution;
import org.apache.commons.math3.stat.descriptive.moment.Mean;
import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class defines the object to read audit log files of system call events
 * reported by <code>auditd</code> service.
 *
 */
public class AuditSyscall extends TreeSet<AuditSyscall.SyscallEvent> {
	static final String progname = "SALA (Stochastic Audit-Log Analyzer)";
	static String version = "1.0.13";
	/**
	 * dfIn parses log timestamps through DateAndTime.parse and formats getDateTime; dfOut formats
	 * the singulars sheet. Both are shared SimpleDateFormat instances, which are not thread-safe,
	 * so they must be used from one thread.
	 */
	static SimpleDateFormat dfIn = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS"); 
	static SimpleDateFormat dfOut = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * Filtering database class.
	 */
	static class FilteringDatabase extends ArrayList<FilteringDatabase.FilteringEvent> {
		private class FilteringEvent {
			/**
			 * User of the event to be filtered.
			 */
			private String user;
			/**
			 * Command string of the event to be filtered.
			 */
			private String cmdAndArgs;

			/**
			 * Checks whether the argument event matches this filtering event.
			 *
			 * @param event
			 *     syscall event to check
			 *
			 * @return
			 *     if event matches this filtered event, true
			 */
			private boolean matches(SyscallEvent event) {
				// A null user matches every user. cmdAndArgs is a pattern for Text.lookingAt at
				// the current point of proctitle, which the event constructor leaves at the start.
				// The pattern therefore has to match from the start of the process title. Events
				// without a title, as from CSV or XML, match no pattern.
				return (user == null || user.equals(event.user)) && event.proctitle != null && event.proctitle.lookingAt(cmdAndArgs);
			}
		}

		/**
		 * Traverse the CSV file and add filtering events.
		 *
		 * @param file
		 *     CSV file
		 *
		 * @throws IOException
		 *     if I/O error occurs during reading the CSV file
		 */
		FilteringDatabase(File file) throws IOException {
			Text buf = new Text(file);
			// remove carriage returns
			buf.replaceString("\r", "");
			// skip the preamble up to the table begin mark
			buf.searchForward("```\n");
			// make a cell source a quoted string of one line not to contain an escape sequence
			int beg = buf.point();
			// Each backslash escapes the next character. An escaped double quote becomes the
			// placeholder '┃' so the quoted-field pattern below does not end there. The backslash
			// is deleted, and the escaped character is stepped over, so a doubled backslash leaves
			// one literal backslash.
			while (buf.searchForward("\\")) {
				if (buf.followingChar() == '"') buf.setChar(buf.point(), '┃');
				buf.deleteChar(-1);
				buf.forwardChar(1);
			}
			// read lines of the form "user","command-string" or "command-string"
			buf.gotoChar(beg);
			// Reads rows until the first line that does not start with a double quote, such as the
			// closing fence. A row with one field is a command pattern for any user. With two
			// fields, the first is the user.
			while (buf.lookingAt("\"([^\"]+)\"")) {
				FilteringEvent fe = new FilteringEvent();
				// Placeholders turn back into double quotes only after the field is cut out, so
				// quotes escaped in the file end up inside the pattern.
				String s = buf.matchString(1).replaceAll("┃", "\"");
				buf.gotoChar(buf.matchEnd(0));
				if (buf.lookingAt(",\"([^\"]+)\"")) {
					// found user
					fe.user = s;
					fe.cmdAndArgs = buf.matchString(1).replaceAll("┃", "\"");
				} else {
					// not user
					fe.cmdAndArgs = s;
				}
				add(fe);
				buf.forwardLine(1);
			}
		}
		/**
		 * Checks whether an argument syscall event matches
		 * one of the filtering events.
		 *
		 * @param event
		 *     syscall event to check
		 *
		 * @return
		 *     if event matches one of the filtering events, true
		 */
		boolean contains(SyscallEvent event) {
			for (FilteringEvent fe : this) {
				if (fe.matches(event)) return true;
			}
			return false;
		}
	}
		
	/**
	 * Argument key list of "execve" system call.
	 * Erased in SyscallEvent instances.
	 */
	static List<String> argkeys = Arrays.asList("a0", "a1", "a2", "a3");

	/**
	 * The string of "property=attribute" for events without this attribute.
	 */
	static String voidValue = "~void~";

	/**
	 * Suspicious commands.
	 */
	static List<String> suspiciousCommands = new ArrayList<String>();
	static {
		for (String s: new String[] {
			"ssh", "wget", "curl", "netcat", "find",
			"ps", "chown", "chmod", "iptables", "cat",
            "more", "less", "head", "tail", "scp",
            "rsync", "ftp", "sftp", "wget", "mail", 
            "sendmail", "tar", "gzip", "zip", "dd", 
			"grep", "lsof", "openssl", "ping", "telnet",
		}) {
			suspiciousCommands.add(s);
		}
	}

	/**
	 * Regular expression pattern of network address to refer cmdline argument of "execve" system call.
	 */
	static String networkAddressPattern = "(^|.*?[^a-zA-Z])[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+([^a-zA-Z].*|$)";

	/**
	 * Upper limit of the standard deviation
	 * of a property for the property to be rejected.
	 */
	private static double MaximumPropertySD = 1000;

	/**
	 * The element type of {@code properties} field.
	 * It indicates a property such as "SYSCALL-uid",
	 * "user", "user-a0", "EXECVE-a0", "EXECVE-a1", etc.
	 */
	static class SyscallProperty {
		/**
		 * The property key unique in the audit log.
		 */
		String key;
		/**
		 * Mapping from property values to corresponding
		 * instances of the {@link SyscallPropertyValue} class.
		 */
		Map<String, SyscallPropertyValue> values = new HashMap<String, SyscallPropertyValue>();
		/**
		 * Array of values sorted in decending order of
		 * the frequencies, to calculate deviation values.
		 */
		SyscallPropertyValue[] sortedValues;
		/**
		 * Reference to the parent property.
		 */
		SyscallProperty parent;

		/**
		 * The standard deviation of the property, which indicates variation.
		 * A greater value indicates a greater variation of event property values.
		 * A less value indicates a less variation.
		 */
		double sd = -1.0;
		/**
		 * The total properties counts of the {@code values}.
		 */
		int total;
		/**
		 * Property index sorted in {@code sd} order.
		 */
		int ordinal;
		/**
		 * Properties supplementary to the other property.
		 */
		boolean supplemental;

		/**
		 * Constructor taking a key of the property.
		 *
		 * @param k
		 *     property key
		 */
		SyscallProperty(String k) {
			key = k;
		}

		/**
		 * Returns the value object for a property value string.
		 *
		 * @param val
		 *     value string
		 *
		 * @return
		 *     value object associated to {@code val}
		 */
		private SyscallPropertyValue getValue(String val) {
			SyscallPropertyValue value = values.get(val);
			if (value == null) values.put(val, value = new SyscallPropertyValue(val));
			return value;
		}

		/**
		 * Adds a property value to the property structure of the event.
		 *
		 * @param val
		 *     property value
		 *
		 * @return
		 *     value object associated to {@code val}
		 */
		SyscallPropertyValue addValue(String val) {
			SyscallPropertyValue value = getValue(val);
			value.count++;
			return value;
		}

		/**
		 * Sets flags for a property value having special semantic.
		 *
		 * @param val
		 *     property value
		 * @param s
		 *     flag for a suspicious command
		 * @param n
		 *     flag for an event including network address
		 *
		 * @return
		 *     value object associated to {@code val}
		 */
		SyscallPropertyValue setValueFlags(String val, boolean s, boolean n) {
			// Does not change count. Flags are overwritten on every call, but events producing the
			// same value string compute the same flags from the same text.
			SyscallPropertyValue value = getValue(val);
			value.suspicious = s;
			value.networkAddress = n;
			return value;
		}

		/**
		 * Calculates the standard deviation of the property.
		 *
		 * @param totalNumber
		 *     total number of events
		 *
		 * @return
		 *     calculated standard deviation
		 */
		private double calculateSD(int totalNumber) {
			total = 0;
			for (SyscallPropertyValue value: values.values()) total += value.count;
			// Events that lack the property are counted under one synthetic voidValue entry, so
			// the ranks cover every event. Example: 100 events whose values sum to 80 give a void
			// count of 20. The entry holds the voidValue string object itself, which the bags
			// later find with ==.
			if (totalNumber > total) {
				// some events do not have this property. 
				SyscallPropertyValue value = new SyscallPropertyValue(voidValue);
				value.count = totalNumber - total;
				values.put(voidValue, value);
			}
			sortedValues = values.values().toArray(new SyscallPropertyValue[0]);

			Arrays.sort(sortedValues, new Comparator<SyscallPropertyValue>() {
				public int compare(SyscallPropertyValue v1, SyscallPropertyValue v2) {
					// Orders values by count, highest first, so rank 0 is the most frequent value.
					// Among equal counts an empty value goes last and the rest sort
					// alphabetically, which keeps ranks stable from run to run.
					return v1.count != v2.count ? v2.count - v1.count:
						v1.val.length() == 0 ? 1:
						v2.val.length() == 0 ? -1 : v1.val.compareTo(v2.val);
				}
			});

			// Each value is weighted by the square of its rank times its count, so a property
			// whose events gather on its top value gets a small sd. Example: counts 6, 3, 1 with
			// total 10 give sos = 1*1*3 + 2*2*1 = 7 and sd = sqrt(0.7), about 0.837.
			double sos = 0;	// sum of squares
			int lastIdx = 0;
			int lastCount = total;
			for (int i = 1; i < sortedValues.length; i++) {
				SyscallPropertyValue value = sortedValues[i];
				value.ordinal = i;
				sos += i*i*value.count;
				// range of x: 0 to sortedValues.length-1
				if (lastCount != value.count) {
					double x = (lastIdx + i - 1) * 0.5;
					for (int j = lastIdx; j < i; j++) sortedValues[j].x = x;
					lastCount = value.count;
					lastIdx = i;
				}
			}
			double lastx = (lastIdx + sortedValues.length-1) * 0.5;
			for (int j = lastIdx; j < sortedValues.length; j++) sortedValues[j].x = lastx;
			// sd of x: sqrt((0*0*n1 + 1*1*n2 + ... + (n-1)*(n-1)*nn)/n)
			sd = Math.sqrt(sos / total);

			// range of deviation value: almost 20-80
			if (sd > 0) for (SyscallPropertyValue value: sortedValues) {
				// Turns the rank position into a score centred on 50: x = 0 gives 50, and each sd
				// of rank distance adds 10. When sd is 0, because every event has the same value,
				// deviationValue stays 0.
				value.deviationValue = value.x / sd * 10 + 50;
			}

			return sd;
		}

		/**
		 * Converts the property object to an XML element.
		 *
		 * @param document
		 *     XML document to which the converted element belongs to
		 *
		 * @return
		 *     converted XML element
		 */
		Element toXML(Document document) {
			Element elm = document.createElement("property");
			elm.setAttribute("key", key);
			elm.setAttribute("sd", String.format("%5.4f", sd));
			elm.setAttribute("total", String.format("%d", total));
			for (SyscallPropertyValue value: sortedValues) {
				Element e = XML.addTextNode(elm, "value", value.val);
				e.setAttribute("count", String.valueOf(value.count));
				elm.appendChild(e);
			}
			return elm;
		}

		/**
		 * Converts the property object to a speadsheet cell.
		 *
		 * @param spec
		 *     cell specification text
		 *
		 * @return
		 *     speadsheet cell for the audit param property
		 */
		SSCell toCell(String spec) {
			String label = String.format("%s\nsd=%5.4f", key, sd);
			return new SSCell(label, spec);
		}
	}
	
	/**
	 * The element type of {@code values} field. It indicates
	 * a value such as "root", "/usr/bin/sudo", "/usr/bin/sh", etc.
	 * An instance of this class may include a reference to the parent.
	 */
	static class SyscallPropertyValue {
		/**
		 * Value string. e.g. "/usr/bin/cat"
		 */
		String val;
		/**
		 * Number of appearances.
		 */
		int count;
		/**
		 * Deviation of the number of {@link #count}.
		 */
		double deviationValue;
		/**
		 * Horizontal axis value.
		 */
		double x;
		/**
		 * Reference to the base value which includes this value.
		 */
		SyscallPropertyValue base;
		/**
		 * Property value index sorted in {@code sd} order, in the property.
		 */
		int ordinal;
		/**
		 * Property value is a suspicious command, which should be audited in any environments.
		 */
		boolean suspicious;
		/**
		 * Property value includes network address, which may be suspicious.
		 */
		boolean networkAddress;

		/**
		 * Construct from property value.
		 *
		 * @param v
		 *     property value
		 */
		SyscallPropertyValue(String v) {
			val = v;
		}

		/**
		 * Converts the syscall property value object to a speadsheet cell.
		 *
		 * @param spec
		 *     cell specification text
		 *
		 * @return
		 *     speadsheet cell for the audit syscall property
		 */
		SSCell toCell(String spec) {
			return new SSCell(val, spec);
		}

		/**
		 * Dumps the value for debugging.
		 *
		 * @param depth
		 *     depth of the value from the root property
		 */
		private void dump(int depth, String prevarg) {
			for (int i = 0; i < depth; i++) System.err.print(" ");
			System.err.printf("%s (%d)\n", val, count);
		}
	}
	
	/**
	 * The tree structure used to filter out commands.
	 * Each node of the tree corresponds to an argument of "execve" system call.
	 */
	static class SyscallCommandArg {
		/**
		 * The argument value.
		 */
		String val;
		/**
		 * The number of events corresponding to this tree node.
		 */
		int count;
		/**
		 * Map from next level arguments to their event counts.
		 */
		Map<String, SyscallCommandArg> nextArgs;

		/**
		 * Makes an instance of the class for an argument string.
		 *
		 * @param value
		 *     argument string
		 */
		SyscallCommandArg(String value) {
			val = value;
		}

		/**
		 * Add a next argument value to this node.
		 *
		 * @param nextArg
		 *     the next argument value
		 *
		 * @return
		 *     instance for the next argument
		 */
		SyscallCommandArg addNextArg(String nextArg) {
			// A child's count is the number of added paths that pass through it.
			if (nextArgs == null) nextArgs = new HashMap<String, SyscallCommandArg>();
			SyscallCommandArg next = nextArgs.get(nextArg);
			if (next == null) nextArgs.put(nextArg, next = new SyscallCommandArg(nextArg));
			next.count++;
			return next;
		}

		/**
		 * Checks whether the argument values match this sub-tree.
		 *
		 * @param args
		 *     argument values
		 *
		 * @return
		 *     if matching portion is found in this sub-tree, true
		 */
		boolean matched(String[] args) {
			// Walks args from this node, and the first null ends the walk. Returns true when every
			// given argument has a node, so an event with fewer arguments than a stored path
			// matches. A node without children fails while arguments remain.
			SyscallCommandArg arg = this;
			for (int i = 0; i < args.length && args[i] != null; i++) {
				if (arg.nextArgs == null) {
					System.err.println("no next arg for " + val);
					return false;
				}
				arg = arg.nextArgs.get(args[i]);
				if (arg == null) return false;
			}
			return true;
		}

		/**
		 * Dumps the trie for debugging.
		 *
		 * @param prefix
		 *     prefix string to indicate trie depth
		 */
		void dump(String prefix) {
			System.err.print(prefix);
			System.err.printf("%s (%d)\n", val, count);
			if (nextArgs != null) {
				prefix = prefix + " ";
				for (SyscallCommandArg next: nextArgs.values()) next.dump(prefix);
			}
		}
	}


	/**
	 * The class to represent an audit syscall event.
	 */
	class SyscallEvent {
		/**
		 * The timestamp of an syscall event in milliseconds,
		 * initialized to -1.
		 */
		long milliseconds = -1;
		/**
		 * The ID of an syscall event.
		 */
		int id = 0;

		/**
		 * Map from audit event property keys to property values.
		 * The field is initialized as an empty map.
		 */
		final Map<String, String> propertyValues = new HashMap<String, String>();

		/**
		 * PROCTITLE value parsed into a {@link Text} instance.
		 */
		Text proctitle;

		/**
		 * Command in the event record.
		 */
		String cmd;
		/**
		 * Deviation values of the syscall event.
		 */
		double[] deviationValues;
		/**
		 * Standard deviation of {@link #deviationValues}.
		 */
		double sdOfDv;
		/**
		 * Singularity of the syscall event.
		 */
		double score;
		/**
		 * The property value corresponding to the singularity.
		 */
		String scoreprop;
		/**
		 * If true, the event is confirmed manually.
		 */
		boolean confirmed;

		/**
		 * Process ID (pid)
		 */
		int pid;

		/**
		 * Parent process ID (ppid)
		 */
		int ppid;

		/**
		 * User of command
		 */
		String user;

		/**
		 * Crontab file name
		 */
		String crondir;

		/**
		 * Parses the " key=value" pairs of one record line into a map. Keys listed in argkeys are
		 * not stored.
		 */
		private Map<String, String> readProperties(Text text) {
			Map<String, String> map = new HashMap<String, String>();
			// The match stops only at the next '=' or at the line end, so it normally runs past
			// the value into the following key. The code below backs up to the space before that
			// key.
			while (text.reSearchForward(" ([a-z0-9_]+)=[^=\n]+")) {
				String key = text.matchString(1);
				if (argkeys.contains(key)) continue;

                // skip '='
                int valbeg = text.matchEnd(1) + 1;
				// Point is on an '=' that belongs either to the next key or to this value. Backing
				// up to the last space finds the start of the word before it. If that word starts
				// at or before valbeg, no space lies in between, so the '=' is part of this value
				// (as in "x=a=b") and the value is extended to the next space. Otherwise point
				// steps back over the space, and the value ends before the next key (" a=1 b=2"
				// gives "1").
				if (text.followingChar() == '=') {				
					// the value string contains '='.
					int pos = text.point() + 1;
					while (text.precedingChar() != ' ') text.forwardChar(-1);
					if (valbeg >= text.point()) {
						// probably, the next key begins with an equal sign '=' 
						text.gotoChar(pos);
						if (text.lookingAt("[^ \n]+")) text.gotoChar(text.matchEnd(0));
					} else {
						text.forwardChar(-1);
					}
				}

                // The value runs from just after its '=' to point. Point is left there so the next
                // search starts at the space before the following key.
                String val = text.substring(valbeg, text.point());
				map.put(key, val);
			}
			return map;
		}

		/**
		 * Construct an audit syscall event from a block of audit log records.
		 *
		 * @param text
		 *     audit log text block
		 */
		SyscallEvent(Text text) {
			// A block holds one event made of several record lines of the form "type=T
			// msg=audit(TIME:ID) ...". Reading stops at the first line not of that form.
			text.beginningOfBuffer();
			Map<String, String> props = new HashMap<String, String>();
			String cmd = null;
			while (text.lookingAt("type=([^ \n]+) +msg=audit\\(([^.\n]+\\.[0-9]+):([0-9]+)\\)")) {
				String type = text.matchString(1);
				// Only the first record's timestamp and serial ID are kept; those of later records
				// are not compared.
				if (milliseconds < 0) {
					milliseconds = DateAndTime.parse(text.matchString(2), dfIn);
					id = Integer.valueOf(text.matchString(3));
				}
				text.gotoChar(text.matchEnd(0));
				int eol = text.lineEndPosition();
				// Restricting to the current line keeps the searches and greedy matches below from
				// running into the next record. The restriction is lifted when r closes.
				try (Text.BoundedRegion r = text.withRestriction(text.point(), eol)) {
					switch (type) {
					case "PROCTITLE":
						// proctitle keeps the rest of the line after "proctitle=". Its point is
						// reset to the start because FilteringDatabase matches against it with
						// lookingAt.
						if (text.searchForward("proctitle=")) {
							proctitle = text.subText(text.point());
							proctitle.replaceRegexp("\\012|\\011", "", 0, proctitle.pointMax());
							proctitle.beginningOfBuffer();
						}
						break;
					case "PATH":
						{
							// A PATH record's fields are keyed by its item number: item=1
							// name=/etc/passwd becomes "PATH1-name". A PATH record without item=
							// makes Integer.valueOf throw.
							Map<String, String> pathprops = readProperties(text);
							String itemVal = pathprops.get("item");
							int itemNum = Integer.valueOf(itemVal);
							for (Map.Entry<String, String> e: pathprops.entrySet()) {
								if ("item".equals(e.getKey())) continue;
								props.put("PATH" + itemNum + "-" + e.getKey(), e.getValue());
							}
						}
						break;
					case "EXECVE":
						// Reads a0 to a3 in order. Each value runs lazily up to " a{i+1}=" or the
						// line end, so embedded spaces stay in it, and trailing spaces are
						// trimmed. Point is left at the next key so the next pattern finds it. The
						// loop stops at the first missing argument, and a4 onward are not read.
						for (int i = 0; i < 4; i++) {
							String re = String.format(" (a%d)=(.*?)( a%d=|$)", i, i + 1);
							if (!text.reSearchForward(re)) break;
							String key = text.matchString(1);
							int valbeg = text.matchBeginning(2);
							text.gotoChar(text.matchBeginning(3));
							while (text.precedingChar() == ' ') text.forwardChar(-1);
							String val = text.substring(valbeg, text.point());
							props.put(type + "-" + key, val);
							if (i == 0) cmd = val;
						}
						break;
					default:
						{
							// Any other record type contributes its fields prefixed by the type,
							// such as "SYSCALL-auid" or "CWD-cwd".
							Map<String, String> otherprops = readProperties(text);
							for (Map.Entry<String, String> e: otherprops.entrySet()) {
								if ("item".equals(e.getKey())) continue;
								props.put(type + "-" + e.getKey(), e.getValue());
							}
						}
						break;
					}
				}
				text.forwardLine(1);
			}

			// With EXECVE data, values becomes [auid, a0, a1, ...]. The EXECVE-a* entries are
			// removed from props because setEventProps writes normalized EXECVE-a* values and then
			// merges props with putAll. Without the removal, the raw values would overwrite the
			// normalized ones.
			if (cmd != null) {
				List<String> values = new ArrayList<String>();
				values.add(props.get("SYSCALL-auid"));
				values.add(props.get("EXECVE-a0"));
				props.remove("EXECVE-a0");
				// Stops at the first gap; only a0 to a3 are ever read above.
				for (int i = 1; i < 10; i++) {
					String key = String.format("EXECVE-a%d", i);
					if (!props.containsKey(key)) break;
					values.add(props.get(key));
                    props.remove(key);
				}
				setEventProps(values, props);
			} else if (proctitle != null) {
				List<String> values = new ArrayList<String>();
				values.add(props.get("SYSCALL-auid"));
				for (String s: proctitle.toString().split(" +")) values.add(s);
				setEventProps(values, null);
			}
		}

		/**
		 * Construct an audit event from an audit event record field list in an audit log file.
		 *
		 * @param fields
		 *     audit event record field list
		 */
		SyscallEvent(String[] fields) {
			// set timestamp and ID
			int idx = fields[0].lastIndexOf(':');
			// fields[0] is "TIME:ID". The last ':' separates the two because the time part itself
			// contains ':'. fields[1] is the user, and fields[2] is the whole command line, split
			// on runs of spaces.
			milliseconds = DateAndTime.parse(fields[0].substring(0, idx), dfIn);
			id = Integer.valueOf(fields[0].substring(idx+1));
			// read values
			List<String> values = new ArrayList<String>();
			values.add(fields[1]);
			String[] cmd = fields[2].split(" +");
			Map<String, String> props = new HashMap<String, String>();
			for (int i = 0; i < cmd.length; i++) values.add(cmd[i]);
			// An empty extras map: CSV rows carry no record fields and set no pid or ppid.
			setEventProps(values, props);
		}

		/**
		 * values[0] is the user and values[1..] are the command words; values may be changed in
		 * place. Writes the user, user-a0 to user-a01234, EXECVE-a0 to a4 and user-hour
		 * properties.
		 */
		private void setEventProps(List<String> values, Map<String, String> extras) {
			user = values.get(0);
			int cmdidx = 1;
			cmd = values.get(cmdidx);
			// Unwraps shell wrappers so the command that actually runs is profiled. Example:
			// [root, bash, -c, "sudo ls -l"] becomes [root, bash, -c, sudo, ls, -l] and cmd
			// becomes "sudo". After a split the loop checks again, so a value "bash -c x" reached
			// through "sh -c" is unwrapped twice. A shell with nothing after it stays the command.
			while (values.size() > cmdidx+1 && ("rbash".equals(cmd) || "bash".equals(cmd) || "/bin/sh".equals(cmd) || "/bin/bash".equals(cmd) || "sh".equals(cmd))) {
				cmdidx++;
				cmd = values.get(cmdidx);
				if (values.size() > cmdidx+1 && ("-c".equals(cmd) || "-".equals(cmd))) {
					cmdidx++;
					cmd = values.get(cmdidx);
					// Splits only when a space appears after the first character. A leading space
					// leaves the string as one word.
					if (cmd.indexOf(' ') > 0) {
						values.remove(cmdidx);
						String[] split = cmd.split(" +");
						for (int i = 0; i < split.length; i++) values.add(cmdidx + i, split[i]);
						cmd = split[0];
						continue;
					}
				}
				// The literal four-character word "\012", or a nested "sh", after the shell is
				// skipped as well.
				if (values.size() > cmdidx+1 && ("\\012".equals(cmd) || "sh".equals(cmd))) {
					cmdidx++;
					cmd = values.get(cmdidx);
				}
			}

			// calculates singularity
			boolean suspicious = false;
			// Substring test on the unwrapped command, so "/usr/bin/scp" matches "scp". Any
			// command containing "ps" or "cat" anywhere matches too.
			for (String s: suspiciousCommands) {
				if (cmd.contains(s)) {
					suspicious = true;
					break;
				}
			}
			// user-a0 joins the user and the command with '-', as in "root-/usr/bin/ls". Each
			// deeper key appends one argument after a space.
			propertyValues.put("user", user);
			String val = user + "-" + cmd;
			propertyValues.put("user-a0", val);
			propertyValues.put("EXECVE-a0", cmd);
			getProperty("user-a0").setValueFlags(val, suspicious, false);

			// The ifs are nested, so each deeper key exists only when all shorter ones do. Once
			// one argument looks like a network address, every longer key of the event is flagged
			// too. crondir keeps the last argument under /etc/cron. cmd grows to the command plus
			// up to four arguments, for display.
			if (values.size() > cmdidx+1) {
				String arg = values.get(cmdidx+1);
				if (arg.startsWith("/etc/cron")) {
					crondir = arg;
				}
				propertyValues.put("EXECVE-a1", arg);
				val = val + " " + arg;
				cmd = cmd + " " + arg;
				propertyValues.put("user-a01", val);
				boolean network = arg.matches(networkAddressPattern);
				getProperty("user-a01").setValueFlags(val, suspicious, network);
				if (values.size() > cmdidx+2) {
					arg = values.get(cmdidx+2);
					if (arg.startsWith("/etc/cron")) {
						crondir = arg;
					}
					propertyValues.put("EXECVE-a2", arg);
					val = val + " " + arg;
					cmd = cmd + " " + arg;
					propertyValues.put("user-a012", val);
					if (!network) network = arg.matches(networkAddressPattern);
					getProperty("user-a012").setValueFlags(val, suspicious, network);
					if (values.size() > cmdidx+3) {
						arg = values.get(cmdidx+3);
						if (arg.startsWith("/etc/cron")) {
							crondir = arg;
						}
						propertyValues.put("EXECVE-a3", arg);
						val = val + " " + arg;
						cmd = cmd + " " + arg;
						propertyValues.put("user-a0123", val);
						if (!network) network = arg.matches(networkAddressPattern);
						getProperty("user-a0123").setValueFlags(val, suspicious, network);
						if (values.size() > cmdidx+4) {
							arg = values.get(cmdidx+4);
							if (arg.startsWith("/etc/cron")) {
								crondir = arg;
							}
							propertyValues.put("EXECVE-a4", arg);
							val = val + " " + arg;
							cmd = cmd + " " + arg;
							propertyValues.put("user-a01234", val);
							if (!network) network = arg.matches(networkAddressPattern);
							getProperty("user-a01234").setValueFlags(val, suspicious, network);
						}
					}
				}
			}

			int hour = DateAndTime.getHour(milliseconds);
			// Hours 8 to 19 count as daytime and all others as night, taken from
			// DateAndTime.getHour of the event time.
			if (hour >= 8 && hour < 20) {
				propertyValues.put("user-hour", user + "-daytime");
			} else {
				propertyValues.put("user-hour", user + "-night");
			}
			// Merged last, so any key present in extras replaces the one set above.
			if (extras != null) {
				propertyValues.putAll(extras);
				String pidstr = extras.get("SYSCALL-pid");
				if (pidstr != null) pid = Integer.valueOf(pidstr);
				String ppidstr = extras.get("SYSCALL-ppid");
				if (ppidstr != null) ppid = Integer.valueOf(ppidstr);
			}
		}

		/**
		 * Construct an instance from a spreadsheet row.
		 *
		 * @param sheet
		 *     target spreadsheet
		 * @param row
		 *     row index of the instance
		 */
		SyscallEvent(SSSheet sheet, int row) {
			// Column 1 holds the reformatted time, and columns 2 onward hold property values in
			// sortedProperties order. sortedProperties must therefore be filled from the header
			// row before rows are read. Empty cells are skipped, and any failure ends the process.
			try {
				String reformed = sheet.getValue(row, 1).toString();
				milliseconds = DateAndTime.parse(reformed);

				for (int col = 2; col < sheet.numCols(); col++) {
					Text val = sheet.getValue(row, col);
					if (val == null) continue;
					// intern() lets equal value strings share one instance across rows.
					propertyValues.put(sortedProperties[col - 2].key, val.toString().intern());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				System.exit(1);
			}
		}

		/**
		 * Construct SyscallEvent instance from XML element.
		 *
		 * @param elm
		 *      the XML element to construct this instance
		 */
		SyscallEvent(Element elm) {
			// "time" holds milliseconds as written by toXML. Each child's text is "key=value",
			// split at the first '=', so values may contain '=' but keys may not.
			String s = XML.getString(elm, "time");
			milliseconds = Long.parseLong(s);
			Map<String, String> props = new HashMap<String, String>();
			for (elm = XML.first(elm); elm != null; elm = XML.next(elm)) {
				String keyAndValue = elm.getTextContent();
				int eq = keyAndValue.indexOf('=');
				props.put(keyAndValue.substring(0, eq), keyAndValue.substring(eq+1));
			}
			// The stored user and EXECVE-a0 to a4 give back user, cmd, pid, ppid, crondir and the
			// value flags as from the log; props, as extras, keeps every stored value. An event
			// saved without a command holds no properties, as the log constructor leaves it.
			List<String> values = new ArrayList<String>();
			values.add(props.get("user"));
			for (int i = 0; i < 5 && props.containsKey("EXECVE-a" + i); i++) values.add(props.get("EXECVE-a" + i));
			if (values.size() > 1) setEventProps(values, props);
		}

		/**
		 * Gets the date and time string.
		 *
		 * @return
		 *   the date and time string
		 */
		String getDateTime() {
			return dfIn.format(milliseconds);
		}

		/**
		 * Calculates the deviation values of the event.
		 *
		 * @param props
		 *     map from property keys to the properties
		 *
		 * @return
		 *   array of deviation values of each property
		 */
		double[] getDeviationValues(Map<String, SyscallProperty> props) {
			// Indexed by ordinal, so props must hold an entry with its ordinal set for every key
			// and value of this event. Properties the event lacks stay 0.
			deviationValues = new double[props.size()];
			for (Map.Entry<String, String> entry: propertyValues.entrySet()) {
				SyscallProperty prop = props.get(entry.getKey());
				SyscallPropertyValue value = prop.values.get(entry.getValue());
				deviationValues[prop.ordinal] = value.deviationValue;
			}
			return deviationValues;
		}

		/**
		 * Converts the syscall event object to an XML element.
		 *
		 * @param document
		 *     XML document to which the converted element belongs to
		 *
		 * @return
		 *     converted XML element
		 */
		Element toXML(Document document) {
			// Writes only the properties the event has, in sortedProperties order.
			// SyscallEvent(Element) reads them back in any order.
			Element elm = document.createElement("event");
			elm.setAttribute("time", String.valueOf(milliseconds));
			for (int i = 0; i < sortedProperties.length; i++) {
				SyscallProperty prop = sortedProperties[i];
				String value = propertyValues.get(prop.key);
				if (value != null) XML.addTextNode(elm, "property", prop.key + "=" + value);
			}
			return elm;
		}
	}

	/**
	 * The argument class for the program.
	 */
	static class Argument {
		String command;
		List<DateAndTime.Period> units;
		DateAndTime.Period range;
		List<DateAndTime.Period> groups;
		String output;
		List<File> logfiles = new ArrayList<File>();

		/**
		 * Options are read left to right, and -u and -g capture range when they are seen, so -r
		 * must come before them to affect them. Any token that is not an option is a log file.
		 */
		Argument(String... args) {
			command = args[0];
			for (int i = 1; i < args.length; i++) {
				String s = args[i];
				switch (s) {
				case "-u":
					{
						if (units == null) units = new ArrayList<DateAndTime.Period>();
						units.add(new DateAndTime.Period(args[++i], range, true));
					}
					break;
				case "-g":
					{
						if (groups == null) groups = new ArrayList<DateAndTime.Period>();
						groups.add(new DateAndTime.Period(args[++i], range));
					}
					break;
				case "-r":
					range = new DateAndTime.Period(args[++i]);
					break;
				case "-o":
					output = args[++i];
					break;
				default:
					logfiles.add(new File(args[i]));
					break;
				}
			}
		}
	}

	/**
	 * Audit syscall event list.
	 */
	private List<SyscallEvent> events = new ArrayList<SyscallEvent>();
	
	/**
	 * Map from property keys to the properties.
	 * 
	 * @see #initData(DateAndTime.Period)
	 */
	private Map<String, SyscallProperty> properties = new HashMap<String, SyscallProperty>();
	/**
	 * Properties sorted by {@link SyscallProperty#sd}.
	 */
	private SyscallProperty[] sortedProperties;

	/**
	 * The number of {@link #properties}.
	 */
	private int nProperties;

	/**
	 * Map from command strings to their filters.
	 */
	private Map<String, SyscallCommandArg> filteredCommands;

	/**
	 * The filtering pattern database.
	 */
	private FilteringDatabase filteringDatabase;

	/**
	 * Specified property list to restrict property keys.
	 */
	private Set<String> restrictedProperties = null;

	/**
	 * The number of irregular sections to list in each target period.
	 * If zero, select top 10% sections.
	 */
	int sectionsInTarget;

	/**
	 * The number of sorted and selected sections in checking other sections.
	 * If zero or less, select top 10% sections.
	 */
	int sectionsInAll;

	/**
	 * Singularity emphasis factor of suspicious commands.
	 * Probability of a suspicious command is devided by this factor.
	 */
	double emphasizeSuspiciousCommand = 0.0;
	/**
	 * Singularity emphasis factor of network addresses.
	 * Probability of a property value containing network address is devided by this factor.
	 */
	double emphasizeNetworkAddress = 0.0;

	/**
	 * Emphasis factor for events in confirmed periods.
	 * If less than 1.0, commands of normal events are used to filter target events.
	 */
	double emphasizeFilteredCommands = 1.0;

	static String ignoredUserPattern = null;

	static String ignoredCronDirPattern = null;

	private static Mean MEAN = new Mean();

	private static StandardDeviation SD = new StandardDeviation(true);

	/**
	 * Gets the property instance for a property key string.
	 *
	 * @param key
	 *     property key string
	 *
	 * @return
	 *     property instance for {@code key}
	 */
	SyscallProperty getProperty(String key) {
		SyscallProperty prop = properties.get(key);
		if (prop == null) properties.put(key, prop = new SyscallProperty(key));
		return prop;
	}

	/**
	 * Initialize data after reading events.
	 * If a valid range is specified, only events in the range are included in the list.
	 *
	 * @param range
	 *     valid range of events to include in the list
	 */
	private void initData(DateAndTime.Period range) {
		int nEvents = events.size();
		if (range != null) {
			events = events.stream().filter(event -> {return range.getSpan(event.milliseconds) != null;}).collect(Collectors.toList());
		}
		System.err.printf("events loaded=%d", nEvents);
		if (events.size() == nEvents) System.err.println();
		else System.err.printf(", after filtered=%d\n", nEvents - events.size());
	
		// Time order is relied on by getFullRange, the XML and Excel writers and the per-span
		// lists built later.
		events.sort(new Comparator<SyscallEvent>() {public int compare(SyscallEvent e1, SyscallEvent e2) {return Long.compare(e1.milliseconds, e2.milliseconds);}});

		Set<Integer> cronpids = new HashSet<Integer>();
		double crondatetime = 0;
		for (SyscallEvent event: events) {
			// String.matches needs the whole user name to match. confirmed is set to the result,
			// so it is also cleared for users that do not match.
			if (ignoredUserPattern != null) event.confirmed = event.user.matches(ignoredUserPattern);

			if (ignoredCronDirPattern != null) {
				if (crondatetime + 3600*1000 < event.milliseconds) {
					cronpids.clear();
				}
				if (cronpids.contains(event.ppid)) {
					event.confirmed = true;
					cronpids.add(event.pid);
				} else if (event.crondir != null && event.crondir.matches(ignoredCronDirPattern)) {
					event.confirmed = true;
					cronpids.clear();
					cronpids.add(event.pid);
					crondatetime = event.milliseconds;
				}
			}
			for (Map.Entry<String, String> entry: event.propertyValues.entrySet()) {
				SyscallProperty prop = getProperty(entry.getKey());
				prop.addValue(entry.getValue());
			}
		}

		// Links each user-a0 to user-a01234 property to the one with one argument fewer. A value's
		// base is the parent value v for which this value starts with v followed by a space.
		for (SyscallProperty prop: properties.values()) {
			switch (prop.key) {
			case "user-a0":
				prop.parent = properties.get("user");
				break;
			case "user-a01":
				prop.parent = properties.get("user-a0");
				break;
			case "user-a012":
				prop.parent = properties.get("user-a01");
				break;
			case "user-a0123":
				prop.parent = properties.get("user-a012");
				break;
			case "user-a01234":
				prop.parent = properties.get("user-a0123");
				break;
			}
			if (prop.parent != null) {
				for (SyscallPropertyValue value: prop.values.values()) {
					for (SyscallPropertyValue pv: prop.parent.values.values()) {
						if (value.val.startsWith(pv.val + " ")) {
							value.base = pv;
							break;
						}
					}
				}
			} else {
				// Every property outside the user-a0 chain, including user and EXECVE-a0, is
				// supplemental. calculateEventScores lets only non-supplemental properties set an
				// event's top score.
				prop.supplemental = true;
			}
			// Uses the event count after range filtering, so void counts cover exactly the kept
			// events.
			prop.calculateSD(events.size());
		}
	
		sortedProperties = properties.values().toArray(new SyscallProperty[0]);
		// Sorts by ascending sd, then more events first, then key. An ordinal is the index in this
		// order, and every per-property array is indexed by it.
		Arrays.sort(sortedProperties, new Comparator<SyscallProperty>() {
			public int compare(SyscallProperty p1, SyscallProperty p2) {
				return p1.sd < p2.sd ? -1:
					p1.sd > p2.sd ? 1:
					p1.total > p2.total ? -1:
					p1.total < p2.total ? 1: p1.key.compareTo(p2.key);
			}
		});
	
		// Every property gets an ordinal, so nProperties always equals the number of properties.
		nProperties = 0;
		for (int i = 0; i < sortedProperties.length; i++) {
			SyscallProperty prop = sortedProperties[i];
			prop.ordinal = i;
			nProperties = i + 1;
		}
		System.err.printf("properties found=%d", sortedProperties.length);
		if (properties.size() == nProperties) System.err.println();
		else System.err.printf(", after filtered=%d\n", nProperties);
	}

	/**
	 * Class to show the most irregular properties in each period.
	 */
	static class AuditPropertyStat {
		/**
		 * Column titles.
		 */
		String[] colTitles;

		/**
		 * Class to show the diffs of each property in each period.
		 */
		static class Diffs {
			/**
			 * Row title.
			 */
			String title;
			/**
			 * Diffs.
			 */
			double[] diffs;
			/**
			 * Euclidean distance from total variantion.
			 */
			double euclideanDistance;

			/**
			 * Constructs an instance from a row title and a diffs.
			 *
			 * @param ttl
			 *     row title
			 * @param ds
			 *     diffs
			 */
			Diffs(String ttl, double[] ds) {
				title = ttl;
				diffs = ds;
				euclideanDistance = 0;
				// A row with null diffs is written with its title only.
				if (diffs == null) return;
				for (double d: ds) euclideanDistance += d * d;
				euclideanDistance = Math.sqrt(euclideanDistance);
			}

			/**
			 * Returns the average of irregularity values.
			 *
			 * @return
			 *     the average of irregularity values.
			 */
			double getAverage() {
				double average = 0;
				for (int i = 0; i < diffs.length; i++) average += diffs[i];
				// diffs must be non-null and non-empty.
				return average / diffs.length;
			}
		}

		/**
		 * List of distribution information.
		 */
		List<Diffs> diffsList = new ArrayList<Diffs>();

		/**
		 * Constructs an instance with column titles of property keys.
		 *
		 * @param props
		 *     map from property keys to the properties
		 */
		AuditPropertyStat(Map<String, SyscallProperty> props) {
			// Column 0 holds row titles, column 1 the distance and column 2 + ordinal each
			// property.
			colTitles = new String[props.size() + 2];
			colTitles[1] = "Euclidean distance\nto total variance";
			for (SyscallProperty prop: props.values()) {
				colTitles[prop.ordinal+2] = prop.key;
			}
		}

		/**
		 * Adds a row of diffs.
		 *
		 * @param title
		 *     row title
		 * @param diffs
		 *     diffs of the row
		 */
		void addRow(String title, double[] diffs) {
			diffsList.add(new Diffs(title, diffs));
		}

		/**
		 * Creates property distribution table.
		 *
		 * @param name
		 *     sheet name
		 */
		SSSheet toSheet(String name) {
			SSSheet sheet = new SSSheet(name);
			sheet.putCell("euclidean distance\nto total variance", 0, 1);
			for (int i = 0; i < colTitles.length; i++) {
				if (colTitles[i] != null) sheet.putCell(colTitles[i], 0, i);
			}
			for (int i = 0; i < diffsList.size(); i++) {
				Diffs diffs = diffsList.get(i);
				sheet.putCell(diffs.title, 1+i, 0);
				if (diffs.diffs == null) continue;
				sheet.putCell(new SSCell(diffs.euclideanDistance, null), 1+i, 1);
				for (int j = 0; j < diffs.diffs.length; j++) {
					sheet.putCell(new SSCell(diffs.diffs[j], null), 1+i, 2+j);
				}
			}
			for (int col = 1; col < colTitles.length; col++) sheet.setColWidth(col, 20);
			sheet.setFreezePane(0, 1);
			return sheet;
		}
	}
	
	/**
	 * Constructs an instance by reading events from a list of log files.
	 *
	 * @param files
	 *     list of log files
	 * @param range
	 *     target event date/time range
	 */
	public AuditSyscall(List<File> files, DateAndTime.Period range) {
		// A file that cannot be read is reported and skipped; the remaining files are still read.
		for (File file: files) {
			System.err.println("reading " + file.getName());
			Text text = null;
			try {
				text = new Text(file);
			} catch (IOException ex) {
				System.err.println(ex.getMessage());
				ex.printStackTrace();
				continue;
			}
			while (!text.eobp()) {
				// A line starting with a double quote is one CSV event. The outer quotes are
				// dropped and fields are split on "," between quotes, so a field must not contain
				// that sequence itself. A bad row is reported and skipped.
				if (text.followingChar() == '"') {
					// read csv form
					String line = text.substring(text.point() + 1, text.lineEndPosition() - 1);
					String[] fields = line.split("\",\"");
					try {
						events.add(new SyscallEvent(fields));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					text.forwardLine(1);
				} else {
					while (text.followingChar() == '-') text.forwardLine(1);
					int beg = text.point();
					while (!text.eobp() && text.followingChar() != '-') text.forwardLine(1);
					int end = text.point();
					try (Text.BoundedRegion r = text.withRestriction(beg, end)) {
						text.beginningOfBuffer();
						events.add(new SyscallEvent(text));
						// Moves point to the end of the block, so reading resumes after it once
						// the restriction is lifted.
						text.endOfBuffer();
					}
				}
			}
			System.err.println("#events = " + events.size());
		}

		initData(range);
	}
	
	/**
	 * Constructs an instance by reading events from an Excel file.
	 *
	 * @param book
	 *     Excel book to read
	 * @param range
	 *     target event date/time range
	 */
	AuditSyscall(SSBook book, DateAndTime.Period range) {
		// Property keys come from the header row of the first sheet. Every sheet is read with
		// those columns, starting at row 1.
		SSSheet sheet = book.getSheet(0);

		sortedProperties = new SyscallProperty[sheet.numCols() - 2];
		for (int col = 2; col < sheet.numCols(); col++) {
			String key = sheet.getValue(0, col).toString().intern();
			sortedProperties[col - 2] = new SyscallProperty(key);
			properties.put(key, sortedProperties[col - 2]);
		}

		// Must follow the header loop, because SyscallEvent(SSSheet, int) maps columns through
		// sortedProperties.
		for (int s = 0; s < book.numSheets(); s++) {
			sheet = book.getSheet(s);
			for (int row = 1; row < sheet.numRows(); row++) {
				events.add(new SyscallEvent(sheet, row));
			}
		}

		// initData recounts the values and replaces sortedProperties with its own order.
		initData(range);
		System.err.println("AuditSyscall instanciated");
	}
	
	/**
	 * Constructs an instance by reading events from an XML document.
	 *
	 * @param document
	 *     XML document to read
	 * @param range
	 *     target event date/time range
	 */
	AuditSyscall(Document document, DateAndTime.Period range) {
		Element elm = document.getDocumentElement();

		for (elm = XML.first(elm); elm != null; elm = XML.next(elm)) {
			// Children that are not "event" elements are reported but still parsed as events.
			if (!"event".equals(elm.getNodeName())) System.err.println("invalid node: " + elm.getNodeName());
			events.add(new SyscallEvent(elm));
		}

		initData(range);
	}

	/**
	 * Gets the range of all events in this instance.
	 *
	 * @return
	 *     range of all events in this instance
	 */
	private DateAndTime.Period getFullRange() {
		// Needs at least one event in the time order set by initData. The end is the last event
		// time plus 1 ms.
		SyscallEvent first = events.get(0);
		SyscallEvent last = events.get(events.size() - 1);
		return new DateAndTime.Period(first.milliseconds, last.milliseconds + 1);
	}

	/**
	 * Dumps the properties for debugging.
	 *
	 * @param props
	 *     map from property keys to the properties
	 */
	private void dumpProperties(Map<String, SyscallProperty> props) {
		SyscallProperty[] sorted = new SyscallProperty[props.size()];
		for (SyscallProperty prop: props.values()) sorted[prop.ordinal] = prop;
		for (SyscallProperty prop: sorted) {
			System.err.printf("%s sd=%5.4f\n", prop.key, prop.sd);
			for (SyscallPropertyValue value: prop.sortedValues) {
				System.err.printf(" %2.1f %s %d %5.4f\n", value.x, value.val, value.count, value.deviationValue);
			}
		}
	}

	/**
	 * Dumps the filtered command for debugging.
	 */
	private void dumpFilteredCommands() {
		for (SyscallCommandArg cmd: filteredCommands.values()) cmd.dump("");
	}

	/**
	 * Collects command strings of normal events into {@link #filteredCommands},
	 * and marks events in the target periods matching them as confirmed.
	 */
	private void makeFilteredCommands(EventsSplitter splitter, List<DateAndTime.Period> confirmed, List<DateAndTime.Period> singulars) {
		System.err.println("making command filter ...");

		filteredCommands = new HashMap<String, SyscallCommandArg>();
		String[] cmdAndArgs = new String[5];
		int nNormalEvents = 0;
		int nTotalEvents = 0;

		// score is used as a marker here: 0 means unseen, -1 means the event helped build the
		// filter. calculateEventScores later resets every score, so this must run before it.
		for (SyscallEvent event: events) event.score = 0;

		for (int i = 0; i < splitter.labels.length; i++) {
			// Periods excluded as outliers take no part in either pass.
			if (splitter.excluded[i]) continue;
			for (SyscallEvent event: splitter.eventGroups[i]) {
				if (event.score < 0) continue;
		
				nTotalEvents++;

				boolean needFiltering;
				// With confirmed periods, the normal events are those inside one of them.
				// Otherwise they are the events outside every singular period.
				if (confirmed != null) {
					needFiltering = false;
					for (DateAndTime.Period p: confirmed) {
						if (p.getSpan(event.milliseconds) != null) {
							needFiltering = true;
							break;
						}
					}
				} else {
					needFiltering = true;
					for (DateAndTime.Period p: singulars) {
						if (p.getSpan(event.milliseconds) != null) {
							needFiltering = false;
							break;
						}
					}
				}
				if (!needFiltering) continue;
		
				event.score = -1;
				nNormalEvents++;
		
				// cmdAndArgs is reused across events. Slots 0 to lastIdx are always overwritten
				// here, because setEventProps writes EXECVE-a0 to a4 without gaps.
				int lastIdx = 0;
				for (Map.Entry<String, String> entry: event.propertyValues.entrySet()) {
					String key = entry.getKey();
					if (key.startsWith("EXECVE-a")) {
						int idx = Integer.valueOf(key.substring(8));
						if (idx >= cmdAndArgs.length) continue;
						cmdAndArgs[idx] = entry.getValue();
						if (lastIdx < idx) lastIdx = idx;
					}
				}
				// Only commands with at least two arguments go into the trie.
				if (lastIdx < 2) continue;
		
				SyscallCommandArg cmd = filteredCommands.get(cmdAndArgs[0]);
				if (cmd == null) {
					cmd = new SyscallCommandArg(cmdAndArgs[0]);
					filteredCommands.put(cmdAndArgs[0], cmd);
				}
				cmd.count++;
		
				for (int j = 1; j <= lastIdx; j++) {
					cmd = cmd.addNextArg(cmdAndArgs[j]);
				}
			}
		}
		System.err.println("making command filter ... done");
		System.err.println("checking filtered events ...");

		int nFilteredEvents = 0;
		int nUnfilteredEvents = 0;
		for (int i = 0; i < splitter.labels.length; i++) {
			if (splitter.excluded[i]) continue;
			for (SyscallEvent event: splitter.eventGroups[i]) {
				// Events that built the filter (score -1) are not checked against it.
				if (event.score < 0) continue;
				
				boolean needFiltering = false;
				for (DateAndTime.Period p: singulars) {
					if (p.getSpan(event.milliseconds) != null) {
						needFiltering = true;
						break;
					}
				}
				if (!needFiltering) continue;

				String command = null;
				// args holds a1 to a4 and stays null after the first missing one, which matched()
				// treats as the end.
				String[] args = new String[4];
				for (int j = 0; j < 5; j++) {
					String key = String.format("EXECVE-a%d", j);
					String val = event.propertyValues.get(key);
					if (val == null) break;
					if (j == 0) command = val;
					else args[j-1] = val;
				}
				SyscallCommandArg cmd = filteredCommands.get(command);
				// A prefix match is enough: an event whose arguments trace a path from the stored
				// command is confirmed even if stored paths continue further. Events confirmed
				// here get score 0 in calculateEventScores.
				if (cmd != null && cmd.matched(args)) {
					nFilteredEvents++;
					event.confirmed = true;
					continue;
				}
				// The pattern file is consulted only when the trie does not match.
				if (filteringDatabase != null) {
					if (filteringDatabase.contains(event)) {
						nFilteredEvents++;
						event.confirmed = true;
						continue;
					} 
				}
				nUnfilteredEvents++;
			}
		}
		// Printed as total/normal/filtered/unfiltered.
		System.err.printf("checking filtered events ... %d/%d/%d/%d\n", nTotalEvents, nNormalEvents, nFilteredEvents, nUnfilteredEvents);
	}

	/**
	 * Class for counting values of properties.
	 */
	private class PeriodicalPropertyValueCount {
		/**
		 * Number of events.
		 */
		int nEvents;
		/**
		 * Counting values of properties and their values (naive version).
		 */
		int[][] counts;
		/**
		 * Does an event contain a property.
		 */
		int[] containings;
		/**
		 * Different property count texts for each period.
		 */
		Text[][] values;
		/**
		 * Sum of squares.
		 */
		double[] sos;

		/**
		 * Add properties of an event to the counters.
		 *
		 * @param event
		 *     event whose properties are to be added to the counters
		 */
		void addProps(SyscallEvent event) {
			// Arrays are sized from properties on the first event, so properties must be complete,
			// with initData done, before counting.
			if (counts == null) {
				counts = new int[properties.size()][];
				containings = new int[properties.size()];
				for (SyscallProperty prop: properties.values()) {
					counts[prop.ordinal] = new int[prop.sortedValues.length];
				}
			}
			for (Map.Entry<String, String> entry: event.propertyValues.entrySet()) {
				String key = entry.getKey();
				String val = entry.getValue();
				SyscallProperty prop = properties.get(key);
				containings[prop.ordinal]++;
				// The value index is its rank in sortedValues. A value not found there is counted
				// in containings only.
				for (int i = 0; i < prop.sortedValues.length; i++) {
					if (val.equals(prop.sortedValues[i].val)) {
						counts[prop.ordinal][i]++;
						break;
					}
				}
			}
			nEvents++;
		}

		/**
		 * Add a property count object to this accumulated one.
		 *
		 * @param ppvc
		 *     property count object to add to this accumulated one
		 */
		void sumupCounts(PeriodicalPropertyValueCount ppvc) {
			for (SyscallProperty prop: properties.values()) {
				int voids = ppvc.nEvents - ppvc.containings[prop.ordinal];
				if (voids > 0) {
					for (int i = 0; i < prop.sortedValues.length; i++) {
						if (prop.sortedValues[i].val == voidValue) {
							ppvc.counts[prop.ordinal][i] = voids;
							break;
						}
					}
				}
			}
			if (values == null) {
				values = new Text[properties.size()][];
				containings = new int[properties.size()];
				sos = new double[properties.size()];
				for (SyscallProperty prop: properties.values()) {
					values[prop.ordinal] = new Text[prop.sortedValues.length];
				}
			}
			for (int i = 0; i < values.length; i++) {
				for (int j = 0; j < values[i].length; j++) {
					if (values[i][j] == null) {
						values[i][j] = new Text();
					} else {
						values[i][j].insert(",");
					}
					values[i][j].printf("%d", ppvc.counts[i][j]);
					// Same rank-squared measure as SyscallProperty.calculateSD, summed over all
					// added counts.
					sos[i] += j * j * ppvc.counts[i][j];
				}
			}
			nEvents += ppvc.nEvents;
			for (int i = 0; i < containings.length; i++) containings[i] += ppvc.containings[i];
		}

		/**
		 * Gets standard deviations of properties in the dataset.
		 *
		 * @return
		 *     standard deviations of properties in the dataset
		 */
		double[] getSDs() {
			double[] sds = new double[properties.size()];
			for (int i = 0; i < sds.length; i++) {
				// Valid only after sumupCounts has created sos.
				sds[i] = Math.sqrt(sos[i] / nEvents);
			}
			return sds;
		}
	}


	/**
	 * Gets divergence values between two probability distributions of properties.
	 *
	 * @param base
	 *     base distribution
	 * @param compared
	 *     compared distribution
	 *
	 * @return
	 *     divergence values between the two probability distributions
	 */
	static double[] getPropertyDivergence(int[][] base, int[][] compared) {
		// One divergence per property row; base and compared must have the same shape.
		double[] diffs = new double[base.length];
		Divergence.KullbackLeibler KL = new Divergence.KullbackLeibler();
		for (int i = 0; i < diffs.length; i++) {
			diffs[i] = KL.dd(base[i], compared[i]);
		}
		return diffs;
	}


	/**
	 * Saves the events to an XML file.
	 *
	 * @param fname
	 *     save file name
	 */
	void saveXML(String fname) {
		Document document = XML.newDocument();
		Element top = document.createElement("audit-syscall");
		document.appendChild(top);
		int n = 0;
		for (SyscallEvent event: events) {
			top.appendChild(event.toXML(document));
			n++;
		}
		System.err.printf("writing %d events\n", n);
		XML.writeDocument(document, new File(fname), false);
	}

	/**
	 * Creates properties sheet.
	 *
	 * @param name
	 *     sheet name
	 * @param targets
	 *     target event generation period specification
	 * @param elist
	 *     list of events in the target period
	 * @param props
	 *     map from property keys to the properties
	 * @param byValue
	 *     when true, create one cell for a property value.
	 *
	 * @return
	 *     created property table
	 */
	SSSheet makePropertiesSheet(String name, String targets, List<SyscallEvent> elist, Map<String, SyscallProperty> props, boolean byValue) {
		System.err.println("range of target events=" + targets);
		SSSheet sheet = new SSSheet(name);
		sheet.putCell("number of events", "|....|lightgray", 0, 0);
		sheet.putCell(String.valueOf(elist.size()), 0, 1);
		sheet.putCell("target events", "|....|lightgray", 0, 2);
		sheet.putCell(targets, 0, 3);
		sheet.putCell("properties", "|....|lightgray", 1, 0);
		sheet.putCell("containing events", "|....|lightgray", 2, 0);
		sheet.putCell("contained ratio", "|....|lightgray", 3, 0);
		sheet.putCell("variations", "|....|lightgray", 4, 0);
		sheet.putCell("standard deviation", "|....|lightgray", 5, 0);
		sheet.putCell("histogram", 6, 0);

		for (SyscallProperty prop: sortedProperties) {
			// sortedProperties is in ordinal order, so the first ordinal past nProperties ends the
			// loop.
			if (prop.ordinal >= nProperties) break;
			int col = 1 + prop.ordinal;
			sheet.putCell(prop.key, 1, col);
			sheet.putCell(String.valueOf(prop.total), 2, col);
			sheet.putCell(String.format("%4.3f", prop.total * 1.0 / elist.size()), 3, col);
			sheet.putCell(String.valueOf(prop.values.size()), 4, col);
			sheet.putCell(String.format("%4.3f", prop.sd), 5, col);
			SyscallProperty baseProp = properties.get(prop.key);
			for (int j = 0; j < baseProp.sortedValues.length; j++) {
				String baseVal = baseProp.sortedValues[j].val;
				SyscallPropertyValue value = prop.values.get(baseVal);
				// byValue cells read "count:value"; the others hold only the count.
				if (byValue) {
					sheet.putCell(String.format("%d:%s", value.count, value.val), 6 + j, col);
				} else {
					sheet.putCell(value != null ? String.valueOf(value.count) : "0", 6 + j, col);
				}
			}
		}
		sheet.setColWidth(0, 0);
		for (int i = 0; i < properties.size(); i++) {
			sheet.setColWidth(1 + i, 20);
		}
		sheet.mergeCells(0, 0, 3, 8);
		sheet.setFreezePane(0, 6);
		return sheet;
	}

	/**
	 * Creates properties element and child elements for XML document.
	 *
	 * @param document
	 *     XML document to which the element belongs
	 * @param targets
	 *     target event generation period specification
	 * @param elist
	 *     list of events in the target period
	 * @param props
	 *     map from property keys to the properties
	 *
	 * @return
	 *     created property element
	 */
	private Element makePropValuesElement(Document document, String targets, List<SyscallEvent> elist, Map<String, SyscallProperty> props) {
		Element elm = document.createElement("property-values");
		elm.setAttribute("number-of-events", String.valueOf(elist.size()));
		XML.addTextNode(elm, "targets", targets);

		// Filled by ordinal so the children come out in sorted order, not in the map's iteration
		// order.
		Element[] elements = new Element[nProperties];
		for (SyscallProperty prop: props.values()) {
			if (prop.ordinal >= nProperties) continue;
			Element e = document.createElement("property");
			elements[prop.ordinal] = e;
			e.setAttribute("containing-events", String.valueOf(prop.total));
			e.setAttribute("contained-ratio", String.valueOf(prop.total * 1.0 / elist.size()));
			e.setAttribute("variations", String.valueOf(prop.values.size()));
			e.setAttribute("standard-deviation", String.valueOf(prop.sd));
			XML.addTextNode(e, "key", prop.key);
			SyscallProperty baseProp = properties.get(prop.key);
			for (int j = 0; j < baseProp.sortedValues.length; j++) {
				String baseVal = baseProp.sortedValues[j].val;
				SyscallPropertyValue value = prop.values.get(baseVal);
				XML.addTextNode(e, "value", value.val);
			}
		}
		for (Element e: elements) elm.appendChild(e);
		return elm;
	}

	/**
	 * Bag class for property value count by irregularity.
	 */
	private static class PropValueBag {
		/**
		 * Reference to the AuditSyscall instance.
		 */
		AuditSyscall as;

		/***
		 * Bag label
		 */
		String label;
		/**
		 * Number of values added.
		 */
		int nEvents;
		/**
		 * Property count.
		 */
		int[][] counts;
		/**
		 * Frequency of the property values.
		 */
		double[][] p;
		/**
		 * Cumulative frequency of the property values.
		 */
		double[][] cp;
		/**
		 * Log-ratio of the property value frequencies to the standard ones (irregularity).
		 */
		double[][] diffs;
		/**
		 * Distances between the distributions of properties of this bag.
		 */
		double[] distances;
		/**
		 * Mean distance between the distributions of properties.
		 */
		double meanDistance;
		/**
		 * Maximum distance between the distributions of properties.
		 */
		double maxDistance;
		/**
		 * Mean distance of the top 10% distances between the distributions of properties.
		 */
		double top10Distance;
		/**
		 * Maximum difference of property value differences between two samples.
		 */
		double maxDiff;
		/**
		 * Does an event contain a property.
		 */
		int[] containings;
		/**
		 * Different property count texts for each period.
		 */
		Text[][] values;
		/**
		 * Sum of squares.
		 */
		double[] sos;
		/**
		 * Irregularity of the this property value bag.
		 */
		double meanIrregularity;
		/**
		 * Maximum singularity of a property value.
		 */
		double maxIrregularity;
		/**
		 * Top mean singularity of property values.
		 */
		double top10Irregularity;
		/**
		 * Irregularity of the this property value bag.
		 */
		double irregularity;

		/**
		 * Instance of Kullback Leibler divergence calculator.
		 */
		static Divergence.KullbackLeibler KL = new Divergence.KullbackLeibler();

		/**
		 * Construct an instance for an AuditSyscall instance.
		 *
		 * @param as
		 *     AuditSyscall instance refered from this event group
		 */
		PropValueBag(AuditSyscall as) {
			this.as = as;
			// counts[ordinal][rank] uses the ranks of sortedValues, so a bag can only be built
			// after initData.
			counts = new int[as.properties.size()][];
			containings = new int[counts.length];
			for (SyscallProperty prop: as.properties.values()) {
				if (prop.sortedValues == null) System.err.println("prop.sortedValues is null");
				counts[prop.ordinal] = new int[prop.sortedValues.length];
			}
		}

		/**
		 * Add properties of an event to the counters.
		 *
		 * @param event
		 *     event whose properties are to be added to the counters
		 */
		void addProps(SyscallEvent event) {
			// Every key of the event must be a known property. A value missing from sortedValues
			// raises containings only.
			for (Map.Entry<String, String> entry: event.propertyValues.entrySet()) {
				String key = entry.getKey();
				String val = entry.getValue();
				SyscallProperty prop = as.properties.get(key);
				containings[prop.ordinal]++;
				for (int i = 0; i < prop.sortedValues.length; i++) {
					if (val.equals(prop.sortedValues[i].val)) {
						counts[prop.ordinal][i]++;
						break;
					}
				}
			}
			nEvents++;
		}

		/**
		 * Fill non-existing properties as voids.
		 */
		void fillVoidValue() {
			// Sets the counts rather than adding to them, so repeated calls give the same result
			// while nEvents and containings do not change. The void slot is found by identity with
			// voidValue. It exists whenever one of this bag's events lacks the property, because
			// calculateSD created it for every property that some loaded event lacks.
			for (SyscallProperty prop: as.sortedProperties) {
				int nVoids = nEvents - containings[prop.ordinal];
				if (nVoids > 0) {
					for (int i = 0; i < prop.sortedValues.length; i++) {
						if (prop.sortedValues[i].val == voidValue) {
							counts[prop.ordinal][i] = nVoids;
							break;
						}
					}
				}
			}
		}

		/**
		 * Calculate property value distributions.
		 */
		void standarizeValues() {
			p = new double[counts.length][];
			for (int i = 0; i < counts.length; i++) {
				p[i] = new double[counts[i].length];
				// An empty bag keeps all probabilities at 0.
				if (nEvents > 0) {
					for (int j = 0; j < counts[i].length; j++) {
						p[i][j] = counts[i][j] * 1.0 / nEvents;
					}
				}
			}
		}

		/**
		 * Adjust property values.
		 */
		void adjustValues() {
			for (int i = 0; i < counts.length; i++) {
				// Index i is an ordinal, so sortedProperties[i] is the property of counts[i].
				if ("EXECVE-a0".equals(as.sortedProperties[i].key)) {
					// replace event probability of suspicious commands
					for (int j = 0; j < counts[i].length; j++) {
						String cmd = as.sortedProperties[i].sortedValues[j].val;
						for (String suspicious: suspiciousCommands) {
							if (cmd.contains(suspicious)) p[i][j] = 0;
						}
					}
				}
			}
		}

		/**
		 * Calculates distances between the distributions of properties of this bag
		 * and the accumurated distributions.
		 *
		 * @param center
		 *     accumurated event property distribution
		 */
		void calculateDistance(PropValueBag center) {
			distances = new double[counts.length];
			maxDistance = 0;
			meanDistance = 0;
			for (int i = 0; i < counts.length; i++) {
				// An empty bag gets distance 0 for every property. Double.compare ranks NaN above
				// every number, so a NaN distance becomes maxDistance.
				distances[i] = nEvents > 0 ? KL.dd(counts[i], center.counts[i]) : 0;
				if (Double.compare(maxDistance, distances[i]) < 0) maxDistance = distances[i];
				meanDistance += distances[i];
			}
			if (counts.length > 0) meanDistance /= counts.length;
		}

		/**
		 * Returns the property indices sorted by the distances
		 * of the distributions of properties of this bag.
		 */
		int[] sortedPropertyIndex() {
			Sorter.Data[] sorted = Sorter.sort(distances);
			int[] indices = new int[sorted.length];
			for (int i = 0; i < sorted.length; i++) indices[i] = sorted[i].idx;
			return indices;
		}

		/**
		 * Calculates irregular property values of the target property value distribution
		 * relative to the standard distributions, and method returns their indices sorted 
		 * in inverts of the irregularity.
		 *
		 * @param center
		 *     standard property value distributions
		 *
		 * @return
		 *     the indices of property values sorted in order
		 *     of the value irregularity relative to the standard distribution
		 */
		int[][] sortedPropValueIndex(PropValueBag center) {
			int[][] indices = new int[counts.length][];
			diffs = new double[counts.length][];
			int fullcount = 0;
			for (int i = 0; i < counts.length; i++) {
				indices[i] = new int[counts[i].length];
				diffs[i] = new double[counts[i].length];
				for (int j = 0; j < diffs[i].length; j++) {
					// Only values more frequent here than overall get a score. Absent or rarer
					// values get 0, so every diff is at least 0 before emphasis. Example: p = 0.2
					// against a center of 0.05 gives ln 4, about 1.386.
					if (p[i][j] == 0 || center.p[i][j] == 0 || p[i][j] < center.p[i][j]) {
						// ignore under expressed values
						diffs[i][j] = 0;
						continue;
					} else {
						diffs[i][j] = Math.log(p[i][j]) - Math.log(center.p[i][j]);
						// Subtracting log(1/f) adds ln f: f = 10 adds about 2.303, and f below 1
						// lowers the score. A factor of 0, the default, disables it. Emphasis
						// applies only to values that already scored.
						if (as.sortedProperties[i].sortedValues[j].suspicious && as.emphasizeSuspiciousCommand > 0) {
							diffs[i][j] -= Math.log(1 / as.emphasizeSuspiciousCommand);
						}
						if (as.sortedProperties[i].sortedValues[j].networkAddress && as.emphasizeNetworkAddress > 0) {
							diffs[i][j] -= Math.log(1 / as.emphasizeNetworkAddress);
						}
						if (Double.isNaN(diffs[i][j])) {
							System.err.printf("irregularity NaN (%d,%d), %s, %s\n", i, j, p[i][j], center.p[i][j]);
						}
						if (maxDiff < diffs[i][j]) maxDiff = diffs[i][j];
					}
				}
				Sorter.Data[] sorted = null;
				try {
					// Value indices are ordered by Sorter.sort. The code reads element 0 of a
					// sorted result as the largest value (see maxIrregularity), so listings run
					// from most to least irregular.
					sorted = Sorter.sort(diffs[i]);
					for (int j = 0; j < diffs[i].length; j++) {
						indices[i][j] = sorted[j].idx;
					}
				} catch (Exception ex) {
					System.err.printf("%d sort error", i);
					for (int j = 0; j < diffs[i].length; j++) {
						System.err.printf(" %s", diffs[i][j]);
					}
					System.err.println();
					throw new RuntimeException(ex.getMessage());
				}
				fullcount += diffs[i].length;
			}

			if (fullcount > 0) {
				double[] irregularities = new double[fullcount];
				int k = 0;
				meanIrregularity = 0;
				int zeros = 0;
				for (int i = 0; i < counts.length; i++) {
					for (int j = 0; j < diffs[i].length; j++) {
						if (diffs[i][j] == 0) zeros++;
						meanIrregularity += diffs[i][j];
						irregularities[k++] = diffs[i][j];
					}
				}
				meanIrregularity /= fullcount;
	
				Sorter.Data[] sorted = Sorter.sort(irregularities);
				maxIrregularity = irregularities[sorted[0].idx];
				top10Irregularity = 0;
				// Averages the largest diffs, taking as many as 0.5% of the zero entries, rounded
				// down but at least one. Example: 2000 zero entries give the mean of the top 10.
				if (fullcount > zeros * 0.005) fullcount = Math.max(1, (int) (zeros * 0.005));
				for (int i = 0; i < fullcount; i++) top10Irregularity += irregularities[sorted[i].idx];
				top10Irregularity /= fullcount;
				// irregularity is the value by which this bag is ranked and charted.
				irregularity = top10Irregularity;
			} else {
				irregularity = 0;
			}
			return indices;
		}

		/**
		 * Add a property count object to this accumulated one.
		 *
		 * @param ppvc
		 *     property count object to add to this accumulated one
		 */
		void sumupCounts(PropValueBag ppvc) {
			// Fills the void counts of the added bag first. Each call adds that bag's count to the
			// text of every value, separated by commas.
			ppvc.fillVoidValue();
			if (values == null) {
				values = new Text[as.properties.size()][];
				containings = new int[values.length];
				sos = new double[values.length];
				for (SyscallProperty prop: as.properties.values()) {
					values[prop.ordinal] = new Text[prop.sortedValues.length];
				}
			}
			for (int i = 0; i < values.length; i++) {
				for (int j = 0; j < values[i].length; j++) {
					if (values[i][j] == null) {
						values[i][j] = new Text();
					} else {
						values[i][j].insert(",");
					}
					values[i][j].printf("%d", ppvc.counts[i][j]);
					// Same rank-squared sum as calculateSD. getSDs divides it by the summed event
					// count.
					sos[i] += j * j * ppvc.counts[i][j];
				}
			}
			nEvents += ppvc.nEvents;
			for (int i = 0; i < containings.length; i++) containings[i] += ppvc.containings[i];
		}

		/**
		 * Gets standard deviations of properties in the dataset.
		 *
		 * @return
		 *     standard deviations of properties in the dataset
		 */
		double[] getSDs() {
			double[] sds = new double[as.properties.size()];
			for (int i = 0; i < sds.length; i++) {
				// Valid only after at least one sumupCounts has created sos.
				sds[i] = Math.sqrt(sos[i] / nEvents);
			}
			return sds;
		}

		/**
		 * Dumps the value for debugging.
		 */
		void dump() {
			// Needs p, so standarizeValues must run first.
			for (SyscallProperty prop: as.sortedProperties) {
				System.err.print(prop.key);
				for (int i = 0; i < counts[prop.ordinal].length; i++) {
					System.err.printf(",%d(%4.3f)", counts[prop.ordinal][i], p[prop.ordinal][i]);
				}
				System.err.println();
			}
		}
	}

	/**
	 * Creates date-time property count sheet.
	 *
	 * @param name
	 *     sheet name
	 * @param targets
	 *     target event generation period specification
	 * @param ppvCount
	 *     property count to create table
	 * @param props
	 *     map from property keys to the properties
	 *
	 * @return
	 *     created property count table
	 */
	SSSheet makePropertyCountSheet(String name, String targets, PropValueBag ppvCount, Map<String, SyscallProperty> props) {
		// '/' is removed because the label becomes a sheet name, and Excel sheet names cannot
		// contain '/'.
		SSSheet sheet = new SSSheet(name.replaceAll("/", ""));
		sheet.putCell("number of events", "|....|lightgray", 0, 0);
		sheet.putCell(String.valueOf(ppvCount.nEvents), 0, 1);
		sheet.putCell("target events", "|....|lightgray", 0, 2);
		sheet.putCell(targets, 0, 3);
		sheet.putCell("properties", "|....|lightgray", 1, 0);
		sheet.putCell("containing events", "|....|lightgray", 2, 0);
		sheet.putCell("contained ratio", "|....|lightgray", 3, 0);
		sheet.putCell("variations", "|....|lightgray", 4, 0);
		sheet.putCell("standard deviation", "|....|lightgray", 5, 0);
		sheet.putCell("histogram", 6, 0);

		// ppvCount must have been summed into, so that values and sos are set.
		double[] sds = ppvCount.getSDs();
		for (SyscallProperty prop: sortedProperties) {
			if (prop.ordinal >= nProperties) break;
			int col = 1 + prop.ordinal;
			// R1C1 link to the key cell in the "properties" sheet. makePropertiesSheet puts keys
			// in row 1, column 1 + ordinal, so ordinal 0 links to properties!R2C2.
			String link = String.format("properties!R2C%d", col + 1);
			sheet.putCell(prop.key, 1, col).setHyperLink(link);
			sheet.putCell(String.valueOf(ppvCount.containings[prop.ordinal]), 2, col);
			sheet.putCell(String.format("%4.3f", ppvCount.containings[prop.ordinal] * 1.0 / ppvCount.nEvents), 3, col);
			sheet.putCell(String.valueOf(prop.values.size()), 4, col);
			sheet.putCell(String.format("%4.3f", sds[prop.ordinal]), 5, col);
			SyscallProperty baseProp = props.get(prop.key);
			for (int j = 0; j < baseProp.sortedValues.length; j++) {
				// Each cell holds the comma-separated counts per summed unit, then '/' and the
				// count over all events.
				sheet.putCell(String.format("%s/%d", ppvCount.values[prop.ordinal][j], baseProp.sortedValues[j].count), 6 + j, col);
			}
		}
		sheet.setColWidth(0, 0);
		for (int i = 0; i < props.size(); i++) {
			sheet.setColWidth(1 + i, 20);
		}
		sheet.mergeCells(0, 0, 3, 8);
		sheet.setFreezePane(0, 6);
		return sheet;
	}

	/**
	 * Creates date-time property count element and child elements for XML document.
	 *
	 * @param document
	 *     document to which the sheet belongs
	 * @param name
	 *     element name
	 * @param targets
	 *     target event generation period specification
	 * @param ppvCount
	 *     property count to create table
	 * @param props
	 *     map from property keys to the properties
	 *
	 * @return
	 *     created property count element
	 */
	private Element makePropCountsElement(Document document, String name, String targets, PropValueBag ppvCount, Map<String, SyscallProperty> props) {
		Element elm = document.createElement("group");
		elm.setAttribute("name", name);
		elm.setAttribute("number-of-events", String.valueOf(ppvCount.nEvents));

		double[] sds = ppvCount.getSDs();
		Element[] elements = new Element[nProperties];
		for (SyscallProperty prop: props.values()) {
			if (prop.ordinal >= nProperties) continue;
			Element e = document.createElement("property");
			elements[prop.ordinal] = e;
			e.setAttribute("containing-events", String.valueOf(ppvCount.containings[prop.ordinal]));
			e.setAttribute("contained-ratio", String.format("%4.3f", ppvCount.containings[prop.ordinal] * 1.0 / ppvCount.nEvents));
			e.setAttribute("variations", String.valueOf(prop.values.size()));
			e.setAttribute("standard-deviation", String.format("%4.3f", sds[prop.ordinal]));
			XML.addTextNode(e, "key", prop.key);
			SyscallProperty baseProp = props.get(prop.key);
			for (int j = 0; j < baseProp.sortedValues.length; j++) {
				XML.addTextNode(e, "count", ppvCount.values[prop.ordinal][j]);
			}
		}
		for (Element e: elements) elm.appendChild(e);
		return elm;
	}

	/**
	 * Property list used to estimate event singularity.
	 */
	private List<SyscallProperty> propsForProfile;

	/**
	 * Constructs a list of properties used to estimate event singularity.
	 */
	private void createPropsForProfile() {
		// Keys missing from this log are skipped, so the list may be shorter than the table.
		propsForProfile = new ArrayList<SyscallProperty>();
		// properties used for event profiling, if they exist
		for (String s: new String[] {
			"SYSCALL-uid", "SYSCALL-auid",
			"CWD-cwd",
			"PATH0-name", "PATH1-name", "PATH2-name",
			"SYSCALL-comm",
			"EXECVE-a0", "EXECVE-a1", "EXECVE-a2",
			"user", "user-a0", "user-a01", "user-a012", "user-a0123", "user-a01234",
			"user-hour",
		}) {
			if (properties.get(s) != null) propsForProfile.add(properties.get(s));
		}
	}

	
	/**
	 * Class to have a list of syscall events and their properties in a period.
	 */
	private class EventGroup extends ArrayList<SyscallEvent> {
		/**
		 * Instance counting property values in this event group.
		 */
		private PropValueBag bag;
		/**
		 * Year-month (yyyymm) of the group.
		 */
		private int yearmonth;
		/**
		 * Singularity of this event group,
		 * which is the maximum event singularities of the events.
		 */
		private double score;
		/**
		 * Sorted property indices of this instance.
		 */
		private int[] propIndex;
		/**
		 * Sorted property value indices by stochastic diffs of this instance.
		 */
		private int[][] propValueIndex;

		/**
		 * Constructs an instance.
		 */
		EventGroup() {
			bag = new PropValueBag(AuditSyscall.this);
		}

		/**
		 * Adds an event to the list
		 * and also adds the event to the {@code bag} object.
		 *
		 * @param event
		 *     event to add to the event list
		 */
		@Override public boolean add(SyscallEvent event) {
			// Every event must come through this method to be counted in bag. ArrayList.addAll
			// does not call add.
			bag.addProps(event);
			return super.add(event);
		}

		/**
		 * Calculates singularities of events of this group.
		 * The singularity of an event is the maximum irregularity of its property values,
		 * plus a small fraction of their mean.
		 *
		 * @param totalBag
		 *     all events in the log file
		 */
		private void calculateEventScores(PropValueBag totalBag) {
			// Needs bag.p, totalBag.p and bag.distances, so fillVoidValue, standarizeValues and
			// calculateDistance must have run on both bags.
			propIndex = bag.sortedPropertyIndex();
			propValueIndex = bag.sortedPropValueIndex(totalBag);

			score = 0;

			for (SyscallEvent event: this) {
				event.score = 0;
				// Confirmed events keep score 0.
				if (event.confirmed) continue;

				double meanScore = 0;

				for (int i = 0; i < nProperties; i++) {
					int pidx = propIndex[i];
					SyscallProperty prop = sortedProperties[pidx];
					if (propsForProfile.contains(prop)) {
						int[] vidx = propValueIndex[pidx];
						// An event lacking the property gets null here. Null matches no value, so
						// the void slot's diff is not counted for that event.
						String val = event.propertyValues.get(prop.key);
						for (int j = 0; j < vidx.length; j++) {
							if (prop.sortedValues[vidx[j]].val.equals(val)) {
								// This local shadows the group field score until the end of the
								// block. The comparison after the property loop uses the field
								// again.
								double score = bag.diffs[pidx][vidx[j]];
								meanScore += score;
								// Only the non-supplemental user-a0 to user-a01234 chain can set
								// the top score and scoreprop. The other profile properties feed
								// only the mean term.
								if (!sortedProperties[pidx].supplemental && event.score < score) {
									event.score = score;
									event.scoreprop = prop.key + "=" + val;
								}
								break;
							}
						}
					}
				}

				// Top score plus one hundredth of the mean diff over all properties. Example: top
				// 2.0, diff sum 3.0 and 30 properties give 2.0 + 3.0/30/100 = 2.001. The group
				// score is the highest event score.
				event.score += meanScore / nProperties / 100.0;
				if (score < event.score) score = event.score;
			}
		}
	}

	private enum OutlierTest implements ExtendedEnum {
		Sigma3	("exclude σ3 and over"),
		Sigma2	("exclude σ2 and over"),
		BoxPlot	("Box plot method"),
		Smirnov99	("Smirnov‐Grubbs test (1%)"),
		Smirnov95	("Smirnov‐Grubbs test (5%)"),
		;

		public final String title;
	
		private OutlierTest(String ttl) {title = ttl;}

		public String label() {return toString();}
		public String title() {return title;}
		public String description() {return title;}
		public String what() {return title;}
		public boolean isListable() {return true;}
	}

	/**
	 * Returns the indices of median elements of sorted elements of the value.
	 *
	 * @param minIndex
	 *     the minimum index
	 * @param maxIndex
	 *     the maximum index
	 *
	 * @return
	 *     the indices of median elements
	 */
	private static int[] medianIndices(int minIndex, int maxIndex) {
		// Returns both middle indices, which are equal when the range has odd length. (0,4) gives
		// {2,2}; (0,5) gives {2,3}.
		return new int[] {(minIndex + maxIndex) / 2, (minIndex + maxIndex + 1) / 2};
	}

	/**
	 * Returns index array of three quartile points of sorted values.
	 *
	 * @param n
	 *     size of input data
	 *
	 * @return
	 *     array of three quartile points of sorted values
	 */
	private static int[][] quartileIndices(int n) {
		// For odd n, the halves leave out the median. n = 8 gives Q1 from {1,2}, the median from
		// {3,4} and Q3 from {5,6}. n = 7 gives {1,1}, {3,3} and {5,5}. Needs n >= 2.
		int[][] qi = new int[3][];
		qi[0] = medianIndices(0, (n-2)/2);
		qi[1] = medianIndices(0, n-1);
		qi[2] = medianIndices((n+1)/2, n-1);
		return qi;
	}

	/**
	 * Returns fitted axis maxima.
	 *
	 * @param v
	 *     maximum value of axis
	 *
	 * @return
	 *     maximum value of graph
	 */
	private static double fitUpper(double v) {
		// Finds the power of ten at or above v, then steps down by a tenth of it to the first
		// multiple not above v. When v exceeds that multiple by less than 0.7 of a step, it
		// repeats with a ten times finer step. The result is one step above the multiple found.
		// Examples: 37 gives 40, 31 gives 32, 250 gives 260.
		int n;
		for (n = 1; v > n; n *= 10) ;
		int step = n/10;
		for (; v < n; n -= step) ;
		if (v - n < step / 10 * 7) {
			n += step;
			step /= 10;
			for (; v < n; n -= step) ;
		}
		return n + step;
	}

	/**
	 * Returns fitted axis minima.
	 *
	 * @param v
	 *     minimum value of axis
	 *
	 * @return
	 *     minimum value of graph
	 */
	private static double fitLower(double v) {
		// Same first two steps without the refinement: 37 gives 30, 250 gives 200.
		int n;
		for (n = 1; v > n; n *= 10) ;
		int step = n/10;
		for (; v < n; n -= step) ;
		return n;
	}

	/**
	 * Class for updated color pallet.
	 */
	static class ColorPallet {
		static byte[] black = {0, 0, 0};
		static byte[] gray = {-32, -32, -32};
		byte[][] colors;
		ColorPallet() {
			int[] data = {
				0x332288, 0x88ccee, 0x44aa99, 0x117733,
				0x999933, 0xddcc77, 0xcc6677, 0x882255,
				0xaa4499,
			};
			// Each 0xRRGGBB int is split into three bytes. The byte cast keeps the low 8 bits, so
			// components of 128 and above come out negative. Charts cycle through the entries by
			// period index modulo their count.
			colors = new byte[data.length][3];
			for (int i = 0; i < data.length; i++) {
				colors[i] = new byte[] {
					(byte) (data[i] >> 16), //Red
					(byte) ((data[i] >> 8) & 0xff), //Green
					(byte) (data[i] & 0xff), //Blue
				};
			}
		}
	}
	ColorPallet colorPallet = new ColorPallet();

	private enum IrregularityMeasure {
		MeanOfDistributionIrregularity("mean of Kullback-Leibler divergence of properties"),
		MeanOfPropValueIrregularity("mean of property value diveregence"),
		Top10MeanOfPropValueIrregularity("mean of top 0.5% property value diveregence");

		private final String title;

		private IrregularityMeasure(String ttl) {title = ttl;}
	}

	/**
	 * Class to first divide the input events into periods,
	 * and then to select proper records and calculate statics.
	 */
	private class EventsSplitter {
		/**
		 * Period labels of the split.
		 */
		private String[] labels;
		/**
		 * Number of event records in each period.
		 */
		private double[] counts;
		/**
		 * Number of event records sorted in ascending order.
		 */
		private double[] sorted;
		/**
		 * List of events grouped into periods.
		 */
		private EventGroup[] eventGroups;
		/**
		 * If true, the entry of {@link labels} is excluded as an anomally,
		 * which is not under the expected distribution.
		 */
		private boolean[] excluded;

		/**
		 * Total number of events.
		 */
		private double totalEvents;
		/**
		 * Number of outlier samples.
		 */
		private int outlierSamples;
		/**
		 * Number of excluded events.
		 */
		private int excludedEvents;

		/**
		 * Arithmetic mean of the selected samples.
		 */
		private double mean;
		/**
		 * Standard deviation of the selected samples.
		 */
		private double sd;
		/**
		 * Coefficient of variation (= {@link sd} / {@link mean}).
		 */
		private double cov;

		/**
		 * Indices of {@link labels} such that {@link counts} is maximum.
		 */
		private int maxIndex;
		private int minIndex;

		/**
		 * When test method is Box plot method,
		 * periods having number of events smaller than minimum (= Q1 - 1.5(Q3-Q1))
		 * or larger than maximum (= Q3 + 1.5(Q3-Q1)) are treated as anomally.
		 */
		private double[] outlierFences = new double[2];

		/**
		 * Returns three quartile points of sorted values.
		 *
		 * @return
		 *     three quartile points of sorted values
		 */
		private double[] quartilePoints() {
			int[][] qi = quartileIndices(sorted.length);
			double[] qp = new double[3];
			for (int i = 0; i < 3; i++) {
				qp[i] = (sorted[qi[i][0]] + sorted[qi[i][1]]) / 2;
			}
			return qp;
		}

		/**
		 * Create instance by devited the argument events into the specified periods.
		 *
		 * @param events
		 *     list of events to split
		 * @param groups
		 *     spec string of period of the split
		 */
		private EventsSplitter(List<SyscallEvent> events, DateAndTime.Period groups) {
			Map<String, EventGroup> egroups = new HashMap<String, EventGroup>();
			// An event goes into every span that contains it, so overlapping spans count it more
			// than once. Groups are keyed by span label, so spans sharing a label form one group.
			for (SyscallEvent event: events) {
				for (DateAndTime.Span span: groups.getSpans()) {
					int yearmonth = DateAndTime.getYear(span.getStart()) * 100 + DateAndTime.getMonth(span.getStart());
					if (span.contains(event.milliseconds)) {
						EventGroup egroup = egroups.get(span.getLabel());
						if (egroup == null) {
							egroup = new EventGroup();
							egroup.yearmonth = yearmonth;
							egroup.bag.label = span.getLabel();
							egroups.put(span.getLabel(), egroup);
						}
						egroup.add(event);
					}
				}
			}

			labels = groups.getLabels().toArray(new String[0]);
			int n = labels.length;
			counts = new double[n];
			sorted = new double[n];
			eventGroups = new EventGroup[n];
			excluded = new boolean[n];

			// A label without events still gets an empty group, so counts and eventGroups line up
			// with labels.
			for (int i = 0; i < n; i++) {
				EventGroup egroup = egroups.get(labels[i]);
				if (egroup != null) {
					eventGroups[i] = egroup;
				} else {
					eventGroups[i] = new EventGroup();
				}
				counts[i] = sorted[i] = eventGroups[i].size();
			}

			// sorted must stay ascending, because quartilePoints and makeDistributionChart rely on
			// it.
			Arrays.sort(sorted);

			double[] qp = quartilePoints();
			// Tukey fences taken once from all periods: Q1 = 10 and Q3 = 30 give -20 and 60.
			// BoxPlot uses only the upper one.
			outlierFences[0] = qp[0] - (qp[2] - qp[0]) * 1.5;
			outlierFences[1] = qp[2] + (qp[2] - qp[0]) * 1.5;

			updateStat();
		}

		/**
		 * Update statics of the object.
		 */
		private void updateStat() {
			// Mean and sd cover non-excluded periods only and divide by n, not n - 1. With every
			// period excluded, nSamples is 0 and mean is NaN.
			totalEvents = 0;
			excludedEvents = 0;
			minIndex = -1;
			maxIndex = -1;
			int nSamples = 0;
			for (int i = 0; i < labels.length; i++) {
				totalEvents += counts[i];
				if (excluded[i]) {
					excludedEvents += counts[i];
				} else {
					nSamples++;
					// The first included period seeds both indices. A period that raises the
					// maximum is not also tested for the minimum.
					if (maxIndex < 0) {
						minIndex = i;
						maxIndex = i;
					} else if (counts[maxIndex] < counts[i]) {
						maxIndex = i;
					} else if (counts[minIndex] > counts[i]) {
						minIndex = i;
					}
				}
			}
			outlierSamples = labels.length - nSamples;
			mean = (totalEvents - excludedEvents) / nSamples;
			double deviation = 0;
			for (int i = 0; i < labels.length; i++) {
				if (!excluded[i]) {
					deviation += (counts[i] - mean) * (counts[i] - mean);
				}
			}
			sd = Math.sqrt(deviation / nSamples);
			cov = sd / mean;
		}

		/**
		 * Exclude the index from the sample set, and update statics.
		 *
		 * @param idx
		 *     index of period to exclude from the samples
		 */
		private void exclude(int idx) {
			excluded[idx] = true;
			updateStat();
		}

		private void reset() {
			excluded = new boolean[labels.length];
			updateStat();
		}

		/**
		 * Calculate statics as excluding outleirs of the samples.
		 *
		 * @param test
		 *     outlier test method
		 */
		private void excludeOutliers(OutlierTest test) {
			// The sigma and box tests recompute statistics from the periods currently included, so
			// repeated calls compound. They exclude empty periods and high counts only. The
			// Smirnov tests start from a reset.
			switch (test) {
			case Sigma3:
				updateStat();
				for (int i = 0; i < labels.length; i++) {
					excluded[i] = counts[i] == 0 || counts[i] > mean + 3 * sd ;
				}
				updateStat();
				break;
			case Sigma2:
				updateStat();
				for (int i = 0; i < labels.length; i++) {
					excluded[i] = counts[i] == 0 || counts[i] > mean + 2 * sd ;
				}
				updateStat();
				break;
			case BoxPlot:
				updateStat();
				for (int i = 0; i < labels.length; i++) {
					excluded[i] = counts[i] == 0 || counts[i] > outlierFences[1];
				}
				updateStat();
				break;
			case Smirnov99:
				{
					reset();
					int n = labels.length;
					// Grubbs critical value for the largest count: p = (n-1)t / sqrt(n(n-2) + n
					// t^2), where t is the one-sided t quantile with n-2 degrees of freedom.
					// Example: n = 10 at 1% gives t about 2.896 and p about 2.04. TDistribution
					// needs n >= 3. The largest included count is excluded until it lies within p
					// standard deviations. n is the total number of periods throughout.
					TDistribution tdist = new TDistribution(n - 2);
					double t = tdist.inverseCumulativeProbability(0.99);
					double p = ((n - 1) * t) / Math.sqrt(n * (n - 2) + n * t * t);
					while ((counts[maxIndex] - mean) / sd > p) {
						exclude(maxIndex);
					}
				}
				break;
			case Smirnov95:
				{
					reset();
					int n = labels.length;
					TDistribution tdist = new TDistribution(n - 2);
					double t = tdist.inverseCumulativeProbability(0.95);
					double p = ((n - 1) * t) / Math.sqrt(n * (n - 2) + n * t * t);
					while ((counts[maxIndex] - mean) / sd > p) {
						exclude(maxIndex);
					}
				}
				break;
			}
		}

		private int makeDistributionChart(SSSheet sheet, int row) {
			int row0 = row;
			int idx = 0;
			int maxN = 0;
			// One row per bucket of width 10, from 0 up to the largest count. A largest count of
			// 35 gives rows 0-9 through 30-39.
			for (int i = 0; i <= sorted[sorted.length-1]; i += 10) {
				sheet.putCell(String.format("%d-%d", i, i+9), row, 0);
				int n = 0;
				for (int j = idx; j < sorted.length; j++) {
					idx = j;
					if (sorted[j] >= i + 10) break;
					n++;
				}
				sheet.putCell(new SSCell(n, null), row, 1);
				if (maxN < n) maxN = n;
				row++;
			}
			SSChart chart = new SSChart("BAR", "event histogram", row - row0, 0, new int[] {1});
			chart.setCellRange(0, Math.max(7, row - row0), 3, Math.max(3, (row - row0)/2));
			chart.setValueRange(0, fitUpper(maxN));
			sheet.getCell(row0, 0).setChart(chart);
			return row;
		}

		/**
		 * Add statics cells to the specified spreadsheet.
		 *
		 * @param sheet
		 *     sheet to which the cells belongs
		 * @param row
		 *     row index of the cell
		 * @param col
		 *     column index of the cell
		 */
		private int addStatCells(String title, SSSheet sheet, int row, int col) {
			sheet.putCell(new SSCell(title, "|....|lightgray"), row, col);
			sheet.putCell("", row, col+1);
			sheet.mergeCells(row, row, col, col+1);
			row++;
			sheet.putCell("total samples", row, col);
			sheet.putCell(new SSCell(labels.length, "r"), row, col+1);
			row++;
			sheet.putCell("outlier samples", row, col);
			sheet.putCell(new SSCell(outlierSamples, "r"), row, col+1);
			row++;
			sheet.putCell("outlier ratio", row, col);
			sheet.putCell(new SSCell(outlierSamples * 1.0 / labels.length, "r"), row, col+1);
			row++;
			sheet.putCell("included events", row, col);
			sheet.putCell(new SSCell(totalEvents - excludedEvents, "r"), row, col+1);
			row++;
			sheet.putCell("excluded events", row, col);
			sheet.putCell(new SSCell(excludedEvents, "r"), row, col+1);
			row++;
			sheet.putCell("excluded ratio", row, col);
			sheet.putCell(new SSCell(excludedEvents / totalEvents, "r"), row, col+1);
			row++;
			sheet.putCell("mean", row, col);
			sheet.putCell(new SSCell(mean, "r"), row, col+1);
			row++;
			sheet.putCell("standard deviation", row, col);
			sheet.putCell(new SSCell(sd, "r"), row, col+1);
			row++;
			sheet.putCell("coefficient of variation", row, col);
			sheet.putCell(new SSCell(cov, "r"), row, col+1);
			sheet.setColWidth(col, 0);
			sheet.setColWidth(col+1, 0);
			// Returns the row after one blank line below the table.
			return row+1;
		}

		/**
		 * measure chooses which bag statistic is plotted; excluded periods are drawn gray.
		 */
		int addIrregularityChart(SSSheet sheet, int row, int col, int rows, int cols, IrregularityMeasure measure) {
			SSChart chart = new SSChart("BAR", "property distances");
			Double[] data = new Double[labels.length];
			byte[][] colors = new byte[counts.length][];
			for (int i = 0; i < labels.length; i++) {
				switch (measure) {
				case MeanOfDistributionIrregularity:
					data[i] = eventGroups[i].bag.meanDistance;
					break;
				case MeanOfPropValueIrregularity:
					data[i] = eventGroups[i].bag.meanIrregularity;
					break;
				default:
					data[i] = eventGroups[i].bag.top10Irregularity;
					break;
				}
				if (excluded[i]) colors[i] = ColorPallet.gray;
				else colors[i] = colorPallet.colors[i % colorPallet.colors.length];
			}
			chart.setData(labels, data, colors);
			chart.setCellRange(1, rows, 0, cols);
			SSCell cell = new SSCell(measure.title, "|....|lightgray");
			cell.setChart(chart);
			sheet.putCell(cell, row, col);
			sheet.mergeCells(row, row, col, col+3);
			return row + 1 + rows;
		}
	}

	private class IrregularData implements Comparable<IrregularData> {
		double irregularity;
		int periodIdx;
		int pIdx;
		int vIdx;
		IrregularData(double i, int period, int property, int value) {
			irregularity = i;
			periodIdx = period;
			pIdx = property;
			vIdx = value;
		}
		/**
		 * Higher irregularity sorts first.
		 */
		public int compareTo(IrregularData other) {
			return irregularity > other.irregularity ? -1 :
				irregularity < other.irregularity ? 1 : 0;
		}
	}



	private int addEventsSplitterCells(SSSheet sheet, int row, String title, EventsSplitter splitter) {
			int startRow = row;
			sheet.putCell(new SSCell(title, "|....|lightgray"), row, 0);
			sheet.putCell("", row, 1);
			sheet.mergeCells(row, row, 0, 1);
			row++;
			Double[] data = new Double[splitter.counts.length];
			byte[][] colors = new byte[splitter.counts.length][];
			// Excluded periods get a gray label and an 'x' in the log line; included ones get 'o'.
			for (int i = 0; i < splitter.counts.length; i++) {
				String bg = splitter.excluded[i] ? "|....|lightgray" : null;
				System.err.printf("%c %s - %s\n", bg == null ? 'o' : 'x', splitter.labels[i], splitter.counts[i]);
				sheet.putCell(new SSCell(splitter.labels[i], bg), row, 0);
				sheet.putCell(new SSCell(splitter.counts[i], "r"), row, 1);
				row++;
				data[i] = splitter.counts[i];
				if (splitter.excluded[i]) colors[i] = ColorPallet.gray;
				else colors[i] = colorPallet.colors[i % colorPallet.colors.length];
			}
			int nRows = row - startRow - 1;
			sheet.putCell("total", row, 0);
			sheet.putCell(new SSCell(splitter.totalEvents, "r"), row++, 1);
			sheet.putCell("mean", row, 0);
			sheet.putCell(new SSCell(splitter.mean, "r"), row++, 1);
			sheet.putCell("standard deviation", row, 0);
			sheet.putCell(new SSCell(splitter.sd, "r"), row++, 1);
			sheet.putCell("coefficient of variation", row, 0);
			sheet.putCell(new SSCell(splitter.cov, "r"), row++, 1);
			sheet.setColWidth(0, 0);
			sheet.setColWidth(1, 0);

			SSChart chart = new SSChart("BAR", "event histogram", nRows, 0, new int[] {1});
			chart.setCellRange(0, 20, 3, 20);
			chart.setData(splitter.labels, data, colors);
			sheet.getCell(startRow + 1, 0).setChart(chart);
			sheet.setColWidth(0, 0);
			sheet.setColWidth(1, 0);
			return row;
	}

	/**
	 * Creates event histogram file for the specified splitting periods.
	 *
	 * @param output
	 *     file to create
	 */
	void makeEventsSplitter(DateAndTime.Period groups, File output) {
		SSBook book = new SSBook();
		book.setDefaultStyle("ut-p10");
		SSSheet sheet = new SSSheet("event histogram");
		book.addSheet(sheet);

		EventsSplitter splitter = new EventsSplitter(events, groups);
		addEventsSplitterCells(sheet, 0, "event histogram", splitter);

		try {
			System.err.println("writing " + output);
			book.write(output.getAbsolutePath());
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * Creates event histogram file for various splitting periods.
	 *
	 * @param output
	 *     file to create
	 */
	void makeEventsSplitter(File output) {
		SSBook book = new SSBook();
		book.setDefaultStyle("ut-p10");
		SSSheet sheet = new SSSheet("event histogram");
		book.addSheet(sheet);

		int row = 0;

		DateAndTime.Period range = getFullRange();
		EventsSplitter splitter = new EventsSplitter(events, new DateAndTime.Period("Y....M..D..", range));
		row = addEventsSplitterCells(sheet, row, "events by day", splitter);
	
		splitter = new EventsSplitter(events, new DateAndTime.Period("M..", range, false));
		row = addEventsSplitterCells(sheet, row + 1, "events by month", splitter);

		splitter = new EventsSplitter(events, new DateAndTime.Period("W.h(06|18)/h12", range, false));
		row = addEventsSplitterCells(sheet, row + 1, "events by day of week, daytime and night", splitter);
	
		splitter = new EventsSplitter(events, new DateAndTime.Period("W.", range, false));
		row = addEventsSplitterCells(sheet, row + 1, "events by day of week", splitter);

		splitter = new EventsSplitter(events, new DateAndTime.Period("h..", range, false));
		row = addEventsSplitterCells(sheet, row + 1, "events by hour", splitter);
	
		try {
			System.err.println("writing " + output);
			book.write(output.getAbsolutePath());
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Creates date time property files.
	 *
	 * @param output
	 *     file to create
	 */
	void makeEventProps(DateAndTime.Period units, DateAndTime.Period groups, File output) {

		PropValueBag totalBag = new PropValueBag(this);
		TreeMap<DateAndTime.Span, PropValueBag> unitBag = new TreeMap<DateAndTime.Span, PropValueBag>();
		TreeMap<DateAndTime.Span, PropValueBag> groupBag = new TreeMap<DateAndTime.Span, PropValueBag>();

		System.err.println("number of events = " + events.size());
		System.err.println("number of units = " + units.getSpans().size());
		System.err.println("first unit=" + units.getSpans().first());
		// Events outside every unit span are reported and left out of totalBag. An event in
		// several units is added to each.
		for (SyscallEvent event: events) {
			List<DateAndTime.Span> found = new ArrayList<DateAndTime.Span>();
			for (DateAndTime.Span span: units.getSpans()) {
				if (!span.contains(event.milliseconds)) continue;
				found.add(span);
				PropValueBag ppvc = unitBag.get(span);
				if (ppvc == null) {
					ppvc = new PropValueBag(this);
					unitBag.put(span, ppvc);
				}
				ppvc.addProps(event);
			}
			if (found.size() == 0) {
				System.err.println("no span " + DateAndTime.format(event.milliseconds));
			} else {
				totalBag.addProps(event);
			}
		}
		totalBag.fillVoidValue();

		System.err.println("number of selected units = " + unitBag.size());

		for (DateAndTime.Span span: groups.getSpans()) {
			groupBag.put(span, new PropValueBag(this));
		}

		for (Map.Entry<DateAndTime.Span, PropValueBag> e: unitBag.entrySet()) {
			DateAndTime.Span unitSpan = e.getKey();
			PropValueBag ppvc = e.getValue();
			for (DateAndTime.Span span: groups.getSpans()) {
				// A unit belongs to every group span containing its start time, whatever its own
				// length.
				if (span.contains(unitSpan.getStart())) groupBag.get(span).sumupCounts(ppvc);
			}
		}
		System.err.println("number of selected groups = " + groupBag.size());
		String lbl = String.format("%s-%s", DateAndTime.format(events.get(0).milliseconds), 
			DateAndTime.format(events.get(events.size()-1).milliseconds));

		// An .xml name writes the XML form and skips the workbook.
		if (output.getName().endsWith(".xml")) {
			Document document = XML.newDocument();
			Element elm = document.createElement("event-props");
			document.appendChild(elm);
			elm.appendChild(makePropValuesElement(document, lbl, events, properties));
			document.createElement("property-values");
			for (Map.Entry<DateAndTime.Span, PropValueBag> e: groupBag.entrySet()) {
				DateAndTime.Span span = e.getKey();
				PropValueBag ppvc = e.getValue();
				elm.appendChild(makePropCountsElement(document, span.getLabel(), span.toString(), ppvc, properties));
			}
			XML.writeDocument(document, output);
			return;
		}

		SSBook book = new SSBook();
		book.setDefaultStyle("ut-p10");
		book.addSheet(makePropertiesSheet("properties", lbl, events, properties, true));
		for (Map.Entry<DateAndTime.Span, PropValueBag> e: groupBag.entrySet()) {
			DateAndTime.Span span = e.getKey();
			PropValueBag ppvc = e.getValue();
			book.addSheet(makePropertyCountSheet(span.getLabel(), span.toString(), ppvc, properties));
		}

		try {
			System.err.println("writing " + output);
			book.write(output.getAbsolutePath());
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * Creates an event list sheet.
	 * 
	 * @param name
	 *     sheet name
	 * @param elist
	 *     event list to create
	 */
	private SSSheet makeEventListSheet(String name, List<SyscallEvent> elist) {
		// elist must be non-empty and time-sorted. saveExcel creates only lists holding at least
		// one event.
		long start = elist.get(0).milliseconds;
		long end = elist.get(elist.size()-1).milliseconds;
		System.err.printf("creating sheet %s %s-%s\n", name, DateAndTime.getDayString(start), DateAndTime.getDayString(end));
		SSSheet sheet = new SSSheet(name);	
		int row = 0;
		int col = 0;
		sheet.putCell("DateTime (original)", "wt|1111|lightgray", row, col++);
		sheet.putCell("DateTime (reformed)", "wt|1111|lightgray", row, col++);
		for (SyscallProperty prop: properties.values()) {
			sheet.putCell(prop.key, row, col + prop.ordinal);
		}

		row++;
		for (SyscallEvent event: elist) {
			col = 0;
			sheet.putCell(event.getDateTime(), row, col++);
			sheet.putCell(DateAndTime.format(event.milliseconds), row, col++);
			for (Map.Entry<String, String> entry: event.propertyValues.entrySet()) {
				SyscallProperty prop = properties.get(entry.getKey());
				SyscallPropertyValue value = prop.values.get(entry.getValue());
				// Each property goes in column 2 + ordinal, so every key of the event must be
				// known.
				sheet.putCell(value.toCell("ut"), row, col + prop.ordinal);
			}
			row++;
		}
		sheet.setColWidth(0, 0);
		sheet.setColWidth(1, 0);
		for (int i = 0; i < properties.size(); i++) sheet.setColWidth(2 + i, 15);
		sheet.setFreezePane(0, 1);
		return sheet;
	}


	/**
	 * Creates an Excel file.
	 * 
	 * @param fname
	 *     file path name
	 */
	void saveExcel(String fname) {
		DateAndTime.Period groups = new DateAndTime.Period("M..", getFullRange(), true);
		Map<String, List<SyscallEvent>> chunks = new TreeMap<String, List<SyscallEvent>>();
		for (SyscallEvent event: events) {
			// Events outside every month span are left out. The TreeMap keeps the sheets in label
			// order.
			DateAndTime.Span span = groups.getSpan(event.milliseconds);
			if (span == null) continue;
			List<SyscallEvent> elist = chunks.get(span.getLabel());
			if (elist == null) chunks.put(span.getLabel(), elist = new ArrayList<SyscallEvent>());
			elist.add(event);
		}

		SSBook book = new SSBook();
		book.setDefaultStyle("ut-p10");
		for (Map.Entry<String, List<SyscallEvent>> e: chunks.entrySet()) {
			book.addSheet(makeEventListSheet(e.getKey(), e.getValue()));
		}
		try {
			System.err.println("writing " + fname);
			book.write(fname);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Saves the events into an output file specified by name.
	 *
	 * @param output
	 *      output file name
	 */
	void save(File output) {
		String name = output.getName();
		if (name.endsWith(".xlsx")) {
			saveExcel(output.getAbsolutePath());
		} else if (name.endsWith(".xml")) {
			saveXML(output.getAbsolutePath());
		} else {
			throw new RuntimeException("Unsupported file type: " + output.getName());
		}
	}

	/**
	 * Creates a set of outlier test statics tables.
	 *
	 * @param sheet
	 *     sheet to which the cells are to be added
	 * @param row
	 *     row index of the first statics table
	 * @param col
	 *     column index of the first statics table
	 * @param splitter
	 *     the event splitter of the table
	 * @param title
	 *     title of the table
	 *
	 * @return
	 *     row index of the next table
	 */
	private int addOutlierTestCells(SSSheet sheet, int row, int col, EventsSplitter splitter, String title) {
		// Tables sit three columns apart. Sigma3 runs on the untouched splitter, and reset lets
		// Sigma2 start from all periods again. BoxPlot overwrites every flag and the Smirnov tests
		// reset themselves, so the earlier state does not matter to them.
		splitter.addStatCells(title, sheet, row, col);
		splitter.excludeOutliers(OutlierTest.Sigma3);
		splitter.addStatCells("exclude 3σ and over", sheet, row, col+3);
		splitter.reset();
		splitter.excludeOutliers(OutlierTest.Sigma2);
		splitter.addStatCells("exclude 2σ and over", sheet, row, col+6);
		splitter.excludeOutliers(OutlierTest.BoxPlot);
		splitter.addStatCells("箱ひげ図", sheet, row, col+9);
		splitter.excludeOutliers(OutlierTest.Smirnov99);
		splitter.addStatCells("スミルノフ・グラブス検定(1%)", sheet, row, col + 12);
		splitter.excludeOutliers(OutlierTest.Smirnov95);
		row = splitter.addStatCells("スミルノフ・グラブス検定(5%)", sheet, row, col + 15);
		splitter.excludeOutliers(OutlierTest.Sigma2);
		splitter.excludeOutliers(OutlierTest.Sigma2);
		return row;
	}


	/**
	 * Creates a bar chart of event sample frequency.
	 *
	 * @param sheet
	 *     sheet to which the cells are to be added
	 * @param row
	 *     row index of the bar chart
	 * @param col
	 *     column index of the bar chart
	 * @param title
	 *     title to display in the bar chart
	 * @param splitter
	 *     the event splitter of the bar chart
	 * @param maxValue
	 *     maximum value of the range to display
	 *
	 * @return
	 *     row index of the next subtable
	 */
	private int addFrequencyChart(SSSheet sheet, int row, int col, String title, EventsSplitter splitter, double maxValue) {
		return addFrequencyChart(sheet, row, col, title, splitter, maxValue, 0, 0);
	}
	/**
	 * Creates a bar chart of event sample frequency.
	 *
	 * @param sheet
	 *     sheet to which the cells are to be added
	 * @param row
	 *     row index of the bar chart
	 * @param col
	 *     column index of the bar chart
	 * @param title
	 *     title to display in the bar chart
	 * @param splitter
	 *     the event splitter of the bar chart
	 * @param maxValue
	 *     maximum value of the range to display
	 * @param rows
	 *     rows of the bar chart to display
	 * @param cols
	 *     cols of the bar chart to display
	 *
	 * @return
	 *     row index of the next subtable
	 */
	private int addFrequencyChart(SSSheet sheet, int row, int col, String title, EventsSplitter splitter, double maxValue, int rows, int cols) {
		Double[] data = new Double[splitter.counts.length];
		byte[][] colors = new byte[splitter.counts.length][];
		for (int i = 0; i < splitter.counts.length; i++) {
			data[i] = splitter.counts[i];
			if (splitter.excluded[i]) colors[i] = ColorPallet.gray;
			else colors[i] = colorPallet.colors[i % colorPallet.colors.length];
		}

		SSChart chart = new SSChart("BAR", "event count per period");
		chart.setData(splitter.labels, data, colors);
		chart.setValueRange(0, fitUpper(maxValue));
		// Defaults are 40 rows by 17 columns.
		if (rows <= 0) rows = 40;
		if (cols <= 0) cols = 17;
		chart.setCellRange(1, rows, 0, cols);
		// Share of excluded periods in percent: 3 of 40 shows 7.50%.
		double ratio = splitter.outlierSamples * 100.0 / splitter.labels.length;
		SSCell cell = new SSCell(String.format("%s, outlier-ratio:%3.2f%%, coefficient-of-variation:%4.3f", title, ratio, splitter.cov), "l|....|lightgray");
		cell.setChart(chart);
		sheet.putCell(cell, row, col);
		sheet.mergeCells(row, row, col, col + 10);
		row += 1 + rows;

		// Excluded period labels are listed below the chart, one per row.
		sheet.putCell("outliner periods:", row++, 0);
		for (int i = 0; i < splitter.excluded.length; i++) {
			if (splitter.excluded[i]) sheet.putCell(splitter.labels[i], row++, 0);
		}
		return row;
	}

	private int addOutlierTestChart(SSSheet sheet, int row, int col, EventsSplitter splitter, String title) {
		// Read before any test runs, so on a fresh splitter this is the largest count over all
		// periods.
		double maxValue = splitter.counts[splitter.maxIndex];

		// Histogram of periods by event count, in buckets of 10. max/10 + 1 buckets leave room for
		// the largest count. Buckets without periods stay null.
		Double[] data = new Double[(int) (maxValue / 10)+1];
		for (EventGroup egroup: splitter.eventGroups) {
			int idx = egroup.size() / 10;
			if (data[idx] == null) {
				data[idx] = 0.0;
			}
			data[idx]++;
		}
		String[] labels = new String[data.length];
		for (int i = 0; i < data.length; i++) {
			labels[i] = String.format("%d-%d", i * 10, i * 10 + 9);
		}
		SSChart chart = new SSChart("BAR", "event count histogram");
		byte[][] colors = new byte[data.length][];
		for (int i = 0; i < data.length; i++) {
			colors[i] = ColorPallet.black;
		}
		chart.setData(labels, data, colors);
		chart.setCellRange(1, 19, 0, 40);
		SSCell cell = new SSCell(title, "|....|lightgray");
		cell.setChart(chart);
		sheet.putCell(cell, row, col);
		sheet.putCell("outlier-ratio", "|....|lightgray", row, col+3);
		row += 20;

		// The tests run in sequence on one splitter, so Sigma2 starts from the Sigma3 exclusions.
		splitter.excludeOutliers(OutlierTest.Sigma3);
		row = addFrequencyChart(sheet, row, 0, title + " exclude 3σ and over", splitter, maxValue);
		splitter.excludeOutliers(OutlierTest.Sigma2);
		row = addFrequencyChart(sheet, row + 1, 0, title + " exclude 2σ and over", splitter, maxValue);
		splitter.excludeOutliers(OutlierTest.BoxPlot);
		row = addFrequencyChart(sheet, row + 1, 0, title + " 箱ひげ図", splitter, maxValue);
		splitter.excludeOutliers(OutlierTest.Smirnov99);
		row = addFrequencyChart(sheet, row + 1, 0, title + " スミルノフ・グラブス検定(1%)", splitter, maxValue);
		splitter.excludeOutliers(OutlierTest.Smirnov95);
		row = addFrequencyChart(sheet, row + 1, 0, title + " スミルノフ・グラブス検定(5%)", splitter, maxValue);
		return row;
	}


	/**
	 * Creates outlier test book.
	 *
	 * @param output
	 *     file to create
	 */
	private void outlierTest(File output) {
		SSBook book = new SSBook();
		book.setDefaultStyle("ut-p10");
		SSSheet sheet = new SSSheet("event histogram");
		book.addSheet(sheet);

		int row = 0;

		DateAndTime.Period range = getFullRange();

		EventsSplitter splitter = new EventsSplitter(events, new DateAndTime.Period("h00/h24", range, true));
		row = addOutlierTestCells(sheet, 0, 0, splitter, "h00/h24");
		splitter = new EventsSplitter(events, new DateAndTime.Period("h(08|20)/h12", range, true));
		row = addOutlierTestCells(sheet, row + 1, 0, splitter, "h(08|20)/h12");
		splitter = new EventsSplitter(events, new DateAndTime.Period("h(02|08|14|20)/h6", range, true));
		row = addOutlierTestCells(sheet, row + 1, 0, splitter, "h(02|08|14|20)/h6");
		splitter = new EventsSplitter(events, new DateAndTime.Period("h(0[048]|1[26]|20)/h4", range, true));
		row = addOutlierTestCells(sheet, row + 1, 0, splitter, "h(0[048]|1[26]|20)/h4");
		splitter = new EventsSplitter(events, new DateAndTime.Period("h([01][02468]|2[02])/h2", range, true));
		row = addOutlierTestCells(sheet, row + 1, 0, splitter, "h([01][02468]|2[02])/h2");

		// Fresh splitters are built again because addOutlierTestCells leaves exclusions set, and
		// addOutlierTestChart needs the maximum over all periods.
		splitter = new EventsSplitter(events, new DateAndTime.Period("h00/h24", range, true));
		row = addOutlierTestChart(sheet, row + 2, 0, splitter, "h00/h24");
		splitter = new EventsSplitter(events, new DateAndTime.Period("h(08|20)/h12", range, true));
		row = addOutlierTestChart(sheet, row + 2, 0, splitter, "h(08|20)/h12");
		splitter = new EventsSplitter(events, new DateAndTime.Period("h(02|08|14|20)/h6", range, true));
		row = addOutlierTestChart(sheet, row + 2, 0, splitter, "h(02|08|14|20)/h6");
		splitter = new EventsSplitter(events, new DateAndTime.Period("h(0[048]|1[26]|20)/h4", range, true));
		row = addOutlierTestChart(sheet, row + 2, 0, splitter, "h(0[048]|1[26]|20)/h4");
		splitter = new EventsSplitter(events, new DateAndTime.Period("h([01][02468]|2[02])/h2", range, true));
		row = addOutlierTestChart(sheet, row + 2, 0, splitter, "h([01][02468]|2[02])/h2");
	
		try {
			System.err.println("writing " + output);
			book.write(output.getAbsolutePath());
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * Creates property distribution book.
	 *
	 * @param unitsList
	 *     units to create property distributions
	 * @param test
	 *     outlie test method
	 * @param output
	 *     file to create
	 */
	private void propDistribution(List<DateAndTime.Period> unitsList, OutlierTest test, File output) {
		SSBook book = new SSBook();
		book.setDefaultStyle("ut-p10");
		for (DateAndTime.Period units: unitsList) {
			int slash = units.spec.indexOf('/');
			// The sheet name is the spec after its first '/': "h(08|20)/h12" gives "h12".
			String name = slash > 0 ? units.spec.substring(slash + 1) : units.spec;
			SSSheet sheet = new SSSheet(name);

			EventsSplitter splitter = new EventsSplitter(events, units);
			System.err.println("number of events = " + events.size());
			System.err.println("number of units = " + units.getSpans().size());
			PropValueBag totalBag = new PropValueBag(this);
			// The maximum is taken before exclusion, so the axis fits every period.
			double maxValue = splitter.counts[splitter.maxIndex];
			splitter.excludeOutliers(test);
			int row = addFrequencyChart(sheet, 0, 0, test.title(), splitter, maxValue, 20, 40);

			// The reference bag holds only events of periods not excluded as outliers. contains()
			// is a linear search, so this loop costs events times group sizes.
			for (SyscallEvent event: events) {
				for (int i = 0; i < splitter.labels.length; i++) {
					if (!splitter.excluded[i]) {
						if (splitter.eventGroups[i].contains(event)) {
							totalBag.addProps(event);
							break;
						}
					}
				}
			}
			totalBag.fillVoidValue();

			for (EventGroup egroup: splitter.eventGroups) {
				egroup.bag.fillVoidValue();
				egroup.bag.calculateDistance(totalBag);
			}

			// distribution of event property distance
			row = splitter.addIrregularityChart(sheet, row, 0, 20, 40, IrregularityMeasure.MeanOfDistributionIrregularity);
	
			sheet.putCell("period", row, 0);
			sheet.putCell("#events", row, 1);
			sheet.putCell("top20 mean of diveregence", row, 2);
			sheet.setColWidth(0, 0); sheet.setColWidth(1, 0); sheet.setColWidth(2, 0);
			for (int i = 0; i < nProperties; i++) {
				SyscallProperty prop = sortedProperties[i];
				sheet.putCell(prop.key, row, 3 + i);
				sheet.setColWidth(3 + i, 0);
			}
			row++;
			Integer[] sortedIndex = new Integer[splitter.labels.length];
			for (int i = 0; i < sortedIndex.length; i++) sortedIndex[i] = i;
			// Most distant period first; equal distances keep index order.
			Arrays.sort(sortedIndex, 
				new Comparator<Integer>() {
					public int compare(Integer i1, Integer i2) {
						if (splitter.eventGroups[i1].bag.meanDistance > splitter.eventGroups[i2].bag.meanDistance) return -1;
						else if (splitter.eventGroups[i1].bag.meanDistance < splitter.eventGroups[i2].bag.meanDistance) return 1;
						else return i1 - i2;
					}
				});
			for (int i = 0; i < splitter.labels.length; i++) {
				int idx = sortedIndex[i];
				String bg = splitter.excluded[idx] ? "|....|lightgray" : "|....|";
				sheet.putCell(splitter.labels[idx], bg, row, 0);
				sheet.putCell(new SSCell(splitter.eventGroups[idx].bag.nEvents, bg), row, 1);
				sheet.putCell(new SSCell(splitter.eventGroups[idx].bag.irregularity, bg), row, 2);
				for (int j = 0; j < nProperties; j++) {
					sheet.putCell(new SSCell(splitter.eventGroups[idx].bag.distances[j], null), row, 3+j);
				}
				row++;
			}

			book.addSheet(sheet);
		}
		try {
			System.err.println("writing " + output);
			book.write(output.getAbsolutePath());
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Creates event frequency sheet.
	 *
	 * @param units
	 *     target unit periods
	 * @param tests
	 *     list of test methods
	 * @param output
	 *     file to create
	 */
	private void eventFrequency(DateAndTime.Period units, List<OutlierTest> tests, File output) {
		SSBook book = new SSBook();
		book.setDefaultStyle("ut-p10");
		SSSheet sheet = new SSSheet("event frequency");

		EventsSplitter splitter = new EventsSplitter(events, units);

		double maxValue = splitter.counts[splitter.maxIndex];
		// Caps the chart axis at 8000 events.
		maxValue = Math.min(maxValue, 8000);

		System.err.println("number of units = " + units.getSpans().size());
		if (tests.size() == 0) {
			addFrequencyChart(sheet, 0, 0, "period outlier test: none", splitter, maxValue, 20, 40);
		} else {
			int row = 0;
			// Tests apply in sequence to one splitter, so sigma results build on earlier
			// exclusions.
			for (OutlierTest test: tests) {
				splitter.excludeOutliers(test);
				row = addFrequencyChart(sheet, row, 0, "period outlier test: " + test.title(), splitter, maxValue, 20, 40) + 1;
			}
		}

		book.addSheet(sheet);
		try {
			System.err.println("generating " + output);
			book.write(output.getAbsolutePath());
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * Creates singular event profile list sheet.
	 *
	 * @param units
	 *     target unit periods
	 * @param singulars
	 *     target periods
	 * @param confirmed
	 *     confirmed periods
	 * @param test
	 *     test method
	 * @param output
	 *     file to create
	 **/
	private void eventProfile(DateAndTime.Period units, List<DateAndTime.Period> singulars, List<DateAndTime.Period> confirmed, OutlierTest test, File output) {

		System.err.println("properties = " + properties.size());
		createPropsForProfile();

		SSBook book = new SSBook();
		book.setDefaultStyle("ut-p10");
		
		SSSheet chartSheet = new SSSheet("chart");
		int row = 0;
		chartSheet.putCell("unit period: " + units.spec, "p16|1111|", row, 0);
		chartSheet.mergeCells(row, row, 0, 5);
		row++;

		System.err.print("splitting events into unit periods ...");

		EventsSplitter splitter = new EventsSplitter(events, units);
		System.err.println("number of units = " + units.getSpans().size());

		PropValueBag totalBag = new PropValueBag(this);
		double maxValue = splitter.counts[splitter.maxIndex];

		System.err.print("excluding outlier periods...");
		splitter.excludeOutliers(test);
		double ratio = splitter.outlierSamples * 100.0 / splitter.labels.length;
		System.err.printf(" %2.1f%% excluded\n", ratio);
		System.err.printf("total events %d, excluded %d, target %d\n", (int) splitter.totalEvents, splitter.excludedEvents, (int) splitter.totalEvents - splitter.excludedEvents);

		row = addFrequencyChart(chartSheet, row, 0, "period outlier test: " + test.title(), splitter, Math.min(8000, maxValue), 20, 40);

		// The reference distribution uses only events from periods kept by the outlier test.
		for (SyscallEvent event: events) {
			for (int i = 0; i < splitter.labels.length; i++) {
				if (!splitter.excluded[i]) {
					if (splitter.eventGroups[i].contains(event)) {
						totalBag.addProps(event);
						break;
					}
				}
			}
		}
		totalBag.fillVoidValue();
		// calculate total probability of events
		totalBag.standarizeValues();
		String headerTitle;
		// sectionsInAll = 0 means 10% of the periods, rounded up, and the field keeps the computed
		// number. Example: 45 periods give 5.
		if (sectionsInAll > 0) {
			headerTitle = String.format("top %d irregular periods", sectionsInAll);
		} else {
			headerTitle = "top 10% irregular periods";
			sectionsInAll = (int) Math.ceil(splitter.labels.length * 0.1);
		}
		System.err.println("selecting + " + headerTitle);
		// Every group needs fillVoidValue, standarizeValues and calculateDistance before
		// sortedPropValueIndex, which reads p and writes diffs and irregularity.
		for (int i = 0; i < splitter.labels.length; i++) {
			EventGroup egroup = splitter.eventGroups[i];
			egroup.bag.fillVoidValue();
			egroup.bag.standarizeValues();
			egroup.bag.calculateDistance(totalBag);
			egroup.bag.sortedPropValueIndex(totalBag);
		}

		for (IrregularityMeasure measure: IrregularityMeasure.values()) {
			row = splitter.addIrregularityChart(chartSheet, row, 0, 20, 40, measure) + 1;
		}
		// Runs before calculateEventScores, so that events confirmed by the filter score 0 and the
		// -1 markers it leaves are reset.
		if (emphasizeFilteredCommands < 1.0) makeFilteredCommands(splitter, confirmed, singulars);

		SSSheet propSheet = new SSSheet("properties");
		row = 0;
		propSheet.putCell(headerTitle, row, 0);
		propSheet.mergeCells(row, row, 0, 4 + propsForProfile.size() - 1);
		row++;
		propSheet.putCell(" rank ", "c|1.1.|lightgray", row, 0);
		propSheet.putCell(" section ", "c|1.1.|lightgray", row, 1);
		propSheet.putCell(" event counts ", "c|1.1.|lightgray", row, 2);
		propSheet.putCell(" singularity score ", "c|1.1.|lightgray", row, 3);
		propSheet.putCell(" property values", "c|1.1.|lightgray", row, 4);
		for (int col = 0; col < 4; col++) propSheet.setColWidth(col, 0);
		for (int col = 5; col < 4 + propsForProfile.size(); col++) propSheet.putCell("", "|1.1.|", row, col);
		propSheet.mergeCells(row, row, 4, 4 + propsForProfile.size() - 1);
		row++;

		Integer[] sortedIndex = new Integer[splitter.labels.length];
		for (int i = 0; i < sortedIndex.length; i++) sortedIndex[i] = i;

		// initialize events with their overall singularity
		for (int i = 0; i < sortedIndex.length; i++) {
			int idx = sortedIndex[i];
			EventGroup egroup = splitter.eventGroups[idx];
			egroup.calculateEventScores(totalBag);
		}

		Arrays.sort(sortedIndex, 
			new Comparator<Integer>() {
				public int compare(Integer i1, Integer i2) {
					// Included periods come first, then higher group score. Equal scores put the
					// label later in string order first.
					if (splitter.excluded[i1] != splitter.excluded[i2]) return splitter.excluded[i2] ? -1 : 1;
					int cmp;
					cmp = Double.compare(splitter.eventGroups[i2].bag.irregularity, splitter.eventGroups[i1].bag.irregularity);
					cmp = Double.compare(splitter.eventGroups[i2].score, splitter.eventGroups[i1].score);
					return cmp != 0 ? cmp : splitter.labels[i2].compareTo(splitter.labels[i1]);
				}
			});

		// Only the first sectionsInAll periods get a block on the properties sheet.
		int limit = Math.min(sectionsInAll, sortedIndex.length);

		for (int i = 0; i < sortedIndex.length; i++) {
			int idx = sortedIndex[i];
			// Labels are expected to contain 'M' followed by at least two characters; otherwise
			// substring throws.
			int monthIdx = splitter.labels[idx].indexOf('M');
			String monthString = splitter.labels[idx].substring(monthIdx, monthIdx + 3);
			EventGroup egroup = splitter.eventGroups[idx];
			egroup.calculateEventScores(totalBag);

			if (i < limit) {
				String bg = "|1.1.|#F0F0F0";
				propSheet.putCell(new SSCell(i + 1, "c" + bg), row, 0);
				propSheet.putCell(splitter.labels[idx], bg, row, 1);
				propSheet.putCell(new SSCell(egroup.bag.nEvents, "c" + bg), row, 2);
				propSheet.putCell(new SSCell(egroup.score, bg), row, 3);
				System.err.printf("%d %6.5f %s\n", i + 1, egroup.bag.irregularity, splitter.labels[idx]);
				int maxRow = row;
				int startRow = row;
				int col = 4;
				for (int j = 0; j < nProperties; j++) {
					int pidx = egroup.propIndex[j];
					SyscallProperty prop = sortedProperties[pidx];
					if (propsForProfile.contains(prop)) {
						row = startRow;
						int[] vidx = egroup.propValueIndex[pidx];
						propSheet.putCell(sortedProperties[pidx].key, bg, row++, col);
						propSheet.putCell(new SSCell(egroup.bag.distances[pidx], null), row++, col);
						boolean enableCell = true;
						// Values are listed from the most irregular down. The condition reads (k
						// >= 5 && drop) || below half. After five values, listing stops at the
						// first strict drop. Any value under half the top diff stops it at once.
						// Once stopped, it stays stopped. Example: a top diff of 0.8 gives a
						// cut-off of 0.4.
						double minscore = egroup.bag.diffs[pidx][vidx[0]] * 0.5;
						for (int k = 0; k < vidx.length; k++) {
							int v = vidx[k];
							if (k >= 5 && 
								Double.compare(egroup.bag.diffs[pidx][v], egroup.bag.diffs[pidx][vidx[k-1]]) < 0 ||
									Double.compare(egroup.bag.diffs[pidx][v], minscore) < 0) {
								enableCell = false;
							}
							if (enableCell) {
								// Cell text is diff/count in this period/count overall/value, as
								// in "0.69315/4/10/root-/usr/bin/ls".
								propSheet.putCell(String.format("%6.5f/%d/%d/%s", egroup.bag.diffs[pidx][v],
									egroup.bag.counts[pidx][v], prop.sortedValues[v].count, prop.sortedValues[v].val), row, col);
								if (maxRow < row) maxRow = row;
								row++;
							}
						}
						col++;
					}
				}
				// The next block starts below the longest property column.
				row = maxRow + 1;
			}
		}

		System.err.println("finding irregular events");

		for (int i = 0; i < nProperties; i++) propSheet.setColWidth(4+i, 30);

		SSSheet singularSheet = new SSSheet("singulars");
		row = 0;
		singularSheet.putCell(" rank ", "c|1.1.|lightgray", row, 0);
		singularSheet.putCell(" section ", "c|1.1.|lightgray", row, 1);
		singularSheet.putCell(" event counts ", "c|1.1.|lightgray", row, 2);
		singularSheet.putCell(" singularity score ", "c|1.1.|lightgray", row, 3);
		singularSheet.putCell(" user ", "c|1.1.|lightgray", row, 4);
		singularSheet.putCell(" cmd ", "c|1.1.|lightgray", row, 5);
		for (int i = 0; i < 6; i++) singularSheet.setColWidth(i, 0);
		row++;
		for (DateAndTime.Period period: singulars) {
			int periodHeadRow = row;
			int singularEventCount = 0;
			int sectionEventCount = 0;
			int singularUnitCount = 0;
			System.err.printf("## %s\n", period.spec);
			singularSheet.putCell("", "|1.1.|yellow", row, 0);
			singularSheet.putCell(period.spec, "|1.1.|yellow", row, 1);
			for (int i = 2; i < 6; i++) singularSheet.putCell(" ", "|1.1.|yellow", row, i);
			row++;
			// sectionsInTarget = 0 means 10% of all periods, rounded up.
			limit = Math.min(sectionsInTarget, sortedIndex.length);
			if (limit == 0) limit = (int) Math.ceil(sortedIndex.length * 0.1);
			for (int i = 0; i < sortedIndex.length; i++) {
				int idx = sortedIndex[i];
				EventGroup egroup = splitter.eventGroups[idx];
				DateAndTime.Span span = null;
				// A group belongs to the target period when any of its events falls in it; the
				// first such event decides.
				for (SyscallEvent event: egroup) {
					span = period.getSpan(event.milliseconds);
					if (span != null) break;
				}
				if (span == null) continue;
				sectionEventCount += egroup.size();
				// Reorders the group by score only to read the top score. sortedEvents is then put
				// in time order for the listing.
				egroup.sort(
					new Comparator<SyscallEvent>() {
						public int compare(SyscallEvent e1, SyscallEvent e2) {
							return (e1.score > e2.score ? -1:
								e1.score < e2.score ? 1: 0);
						}
					});
				// A non-null span means the group holds at least one event, so get(0) exists.
				double topscore = egroup.get(0).score;
				List<SyscallEvent> sortedEvents = new ArrayList<SyscallEvent>(egroup);
				String label = splitter.labels[idx];
				System.err.println("# " + label);

				// "k/i" means k-th listed period within this target period, over rank among all
				// periods.
				String rank = String.format("%d/%d", singularUnitCount + 1, i + 1);
				singularSheet.putCell(rank, "c|1.1.|#F0F0F0", row, 0);
				singularSheet.putCell(label, "|1.1.|#F0F0F0", row, 1);
				singularSheet.putCell(String.format("%3.2f", egroup.score), "r|1.1.|#F0F0F0", row, 3);
				int sectionHeadRow = row;
				for (int col = 4; col < 6; col++) singularSheet.putCell("", "|1.1.|#F0F0F0", row, col);
				row++;

				sortedEvents.sort(
					new Comparator<SyscallEvent>() {
						public int compare(SyscallEvent e1, SyscallEvent e2) {
							return (e1.milliseconds < e2.milliseconds ? -1:
								e1.milliseconds > e2.milliseconds ? 1: e1.id - e2.id);
						}
					});
				
				int singularEventInSectionCount = 0;
				for (int j = 0; j < sortedEvents.size(); j++) {
					SyscallEvent event = sortedEvents.get(j);
					// Lists events scoring at least 90% of the top score. Example: a top of 2.0
					// lists scores from 1.8 up.
					if (event.score < topscore * 0.9) continue;
					String datetime = dfOut.format(event.milliseconds);
					singularSheet.putCell(datetime + ":" + event.id, row, 1);
					singularSheet.putCell(String.format("%5.4f", event.score), "r", row, 3);
					String user = event.propertyValues.get("user");
					singularSheet.putCell(user, row, 4);
					singularSheet.putCell(event.cmd, row, 5);
					System.err.printf("%s.%d %4.3f %s\n", datetime, event.id, event.score, event.scoreprop);
					singularEventCount++;
					singularEventInSectionCount++;
					row++;
					int next = j+1;
					// Counts the following events with the same cmd. When three or more follow,
					// one "〜" row stands for them and the loop resumes at the last event of the
					// run.
					while (next < sortedEvents.size() && event.cmd.equals(sortedEvents.get(next).cmd)) {
						singularEventCount++;
						singularEventInSectionCount++;
						next++;
					}
					if (j + 3 < next) {
						singularSheet.putCell("〜", "c", row++, 1);
						j = next -2;
					}
				}
				String count = String.format("%d/%d", singularEventInSectionCount, egroup.size());
				singularSheet.putCell(count, "c|1.1.|#F0F0F0", sectionHeadRow, 2);
				// Stops after limit periods have been listed for this target period.
				if (++singularUnitCount == limit) break;
			}
			String str = String.format("%d/%d", singularEventCount, sectionEventCount);
			singularSheet.putCell(new SSCell(str, "c|1.1.|yellow"), periodHeadRow, 2);
			System.err.printf("%s irregular events = %s\n", period.spec, singularEventCount);
		}
		book.addSheet(singularSheet);
		book.addSheet(chartSheet);
		book.addSheet(propSheet);
		try {
			System.err.println("generating " + output);
			book.write(output.getAbsolutePath());
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}


	static void showTree(AuditSyscall as, HClustering hc) {
		String[] labels = new String[as.events.size()];
		for (int i = 0; i < labels.length; i++) labels[i] = as.events.get(i).getDateTime();
		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		ClusteringPanel panel = new ClusteringPanel();
		panel.update(hc.getTree(), hc.getHeight(), labels);
		panel.setPreferredSize(new Dimension(1000, 600));
		frame.add(panel);
		frame.pack();
		frame.setVisible(true);
	}

	public void dumpProperties() {
		SyscallProperty prop = properties.get("EXECVE-a0");
		if (prop == null) return;

		System.err.println(prop.key);
		for (SyscallPropertyValue value: prop.values.values()) {
			value.dump(2, "");
		}
	}

	/**
	 * err formats its text, so a literal percent sign must be written as %% in the messages.
	 */
	private static void err(String fmt, Object... args) {
		System.err.println(String.format(fmt, args));
	}

	private static void error(String fmt, Object... args) {
		err(fmt, args);
		System.exit(1);
	}

	/**
	 * Never returns: it exits with 1 when errmsg is given and 0 otherwise.
	 */
	private static void usage(String command, String errmsg) {
		if (errmsg != null) err("Error: %s", errmsg);
		switch (command) {
		case "event-props":
			err("Usage: event-props [-r SECTION]? [-u SECTION] [-g SECTION]* [-o OUTPUT]? LOGFILE+");
			err("Create an Excel file summarizing event property values.");
			err("  -u SECTION: unit section of events");
			err("  -g SECTION: grouping section to sum up counts of events");
			break;
		case "event-count":
			err("Usage: event-count [-r SECTION]? [-g SECTION]* [-o OUTPUT]? LOGFILE*");
			err("Create an Excel file of event counts per unit sections.");
			err("  -g SECTION: grouping section to sum up counts of events");
			break;
		case "event-profile":
			err("Usage: java cps.auditsyscall.AuditSyscall event-profile \\");
			err("         -u SECTION [-s SECTION]* [-n NUMBER]? [-n NUMBER]? \\");
			err("         [-c SECTION]* [-ef FACTOR]? [-en FACTOR]? [-es FACTOR]? \\");
			err("         [-ff FILTERFILE]? [-sc CMDLIST]? \\");
			err("         [-t IRREGULAR-TEST]? [-iu USER]? [-ic DIRECTORY]? \\");
			err("         [-r SECTION]? [-o OUTPUT]? LOGFILE+");
			err("Create an Excel file listing singular events.");
			err("  -u SECTION: unit section of events");
			err("  -s SECTION: target period of time to find singlar events");
			err("       default: the last month of events");
			err("  -n NUMBER: number of singular unit sections to list in each target period");
			err("       default: top 10%% of unit sections in each target period");
			err("  -N NUMBER: number of singular unit sections to list in the separet sheet");
			err("       default: top 10%% of all unit sections");
			err("  -c SECTION: confirmed period of time (emphasis factor can be specified by \"-ef\" argument)");
			err("       default: all non-target sections");
			err("  -ef FACTOR: emphasis factor (<= 1.0) for events in confirmed period (default \"1.0\")");
			err("  -en FACTOR: emphasis factor (>= 1.0) for network address argument (default \"1.0\")");
			err("  -es FACTOR: emphasis factor (>= 1.0) for suspicious commands (default \"1.0\")");
			err("  -ff FILE: file containing filtering pattern (user and commands)");
			err("  -sc CMDLIST: modify the default suspicious command list by CMDLIST");
			err("       CMDLIST is a comma separated list of the form \"+CMD\" or \"-CMD\",");
			err("       where \"+CMD\" adds CMD to the suspicious commands list,");
			err("       and \"-CMD\" removes CMD from the suspicious commands list.");
			err("       The default suspicious commands list is:");
			err("          ssh,wget,curl,netcat,find,ps,chown,chmod,iptables,cat,more,less,");
			err("          head,tail,scp,rsync,ftp,sftp,wget,mail,sendmail,tar,gzip,zip,");
			err("          dd,grep,lsof,openssl,ping,telnet");
			err("  -t IRREGULAR-TEST: test method to detect irregular sections");
			err("     It must be one of these (default \"Sigma2\"):");
			err("       Sigma2, Sigma3, BoxPlot");
			break;
		default:
			break;
		}
		err("  -iu USER: ignore events invoked by users of the matching names");
		err("  -ic DIRECTORY: ignore cron events under the matching directory names");
		err("  -r SECTION: restrict events to the specified section (default no restriction)");
		err("  -o OUTPUT: Excel file name to produce (default \"out.xlsx\")");
		err("  LOGFILE: audit log file containing event records");
		err("Examples:");
		switch (command) {
		case "event-props":
			err("  event-props -u D.. -g W. audit*.log");
			err("  event-props -u h(06|18)/h12 -g W.h(06|18)/h12 audit*.log");
			break;
		case "event-count":
			err("  event-count -r Y2024 -g Y....M..D.. audit*.log");
			err("  event-count -g W.h06/h12 -g W.h18/h12 audit*.log");
			break;
		case "event-profile":
			err("  event-profile -u \"h(02|08|14|20)/h6\" -t Sigma2 cmd_history_*.log");
			break;
		default:
			break;
		}
		System.exit(errmsg != null ? 1 : 0);
	}

	public static void main(String ... args) {
		System.err.println(String.format("%s Ver.%s", progname, version));
		// With no arguments, the event-profile help is shown; with only a command, that command's
		// help. Both exit.
		if (args.length == 0) {
			usage("event-profile", null);
		}
		if (args.length == 1) {
			usage(args[0], null);
		}
		List<String> unitSpecs = new ArrayList<String>();
		List<String> groupSpecs = new ArrayList<String>();
		DateAndTime.Period r = null;
		File output = null;
		List<File> logfiles = new ArrayList<File>();
		int sectionsInTarget = 0;
		int sectionsInAll = 0;
		double emphasizeSuspiciousCommand = 0;
		double emphasizeNetworkAddress = 0;
		double emphasizeFilteredCommands = 1.0;
		String ignoredUserPattern = null;
		String ignoredCronDirPattern = null;
		FilteringDatabase filteringDatabase = null;

		List<DateAndTime.Period> units = new ArrayList<DateAndTime.Period>();
		List<DateAndTime.Period> groups = new ArrayList<DateAndTime.Period>();
		List<DateAndTime.Period> singulars = new ArrayList<DateAndTime.Period>();
		List<DateAndTime.Period> confirmed = new ArrayList<DateAndTime.Period>();
		List<OutlierTest> tests = new ArrayList<OutlierTest>();
		String command = args[0];
		for (int i = 1; i < args.length; i++) {
			// A later occurrence of a single-valued option replaces an earlier one, while -u, -g,
			// -s, -c and -t accumulate. Unrecognized tokens are log files.
			switch (args[i]) {
			case "-u":
				unitSpecs.add(args[++i]);
				break;
			case "-g":
				groupSpecs.add(args[++i]);
				break;
			case "-r":
				r = new DateAndTime.Period(args[++i], null);
				break;
			case "-s":
				singulars.add(new DateAndTime.Period(args[++i], null));
				break;
			case "-c":
				confirmed.add(new DateAndTime.Period(args[++i], null));
				break;
			case "-n":
				sectionsInTarget = Integer.parseInt(args[++i]);
				break;
			case "-N":
				sectionsInAll = Integer.parseInt(args[++i]);
				break;
			case "-t":
				tests.add(OutlierTest.valueOf(args[++i]));
				break;
			case "-es":
				emphasizeSuspiciousCommand = Double.parseDouble(args[++i]);
				break;
			case "-en":
				emphasizeNetworkAddress = Double.parseDouble(args[++i]);
				break;
			case "-ef":
				emphasizeFilteredCommands = Double.parseDouble(args[++i]);
				break;
			case "-iu":
				ignoredUserPattern = args[++i];
				break;
			case "-ic":
				ignoredCronDirPattern = args[++i];
				break;
			case "-ff":
				try {
					filteringDatabase = new FilteringDatabase(new File(args[++i]));
				} catch (IOException ex) {
					ex.printStackTrace();
					System.exit(1);
				}
				break;
			case "-sc":
				// Applied while parsing, before any log is read, because events flag suspicious
				// commands as they are built. Entries shorter than two characters are ignored.
				// List.remove drops only the first occurrence, so a command listed twice in the
				// defaults, such as wget, is still listed after one removal.
				for (String cmd: args[++i].split(",")) {
					if (cmd.length() < 2) continue;
					if (cmd.charAt(0) == '+') suspiciousCommands.add(cmd.substring(1));
					else if  (cmd.charAt(0) == '-') suspiciousCommands.remove(cmd.substring(1));
				}
				System.err.println("suspicious = " + suspiciousCommands);
				break;
			case "-o":
				output = new File(args[++i]);
				break;
			default:
				logfiles.add(new File(args[i]));
				break;
			}
		}

		if (logfiles.size() == 0) usage(command, "Audit log file not specified");
		switch (command) {
		case "event-props":
			if (unitSpecs.size() == 0 || groupSpecs.size() == 0) usage(command, "unit section or grouping section not specified");
			break;
		case "event-count":
			if (groupSpecs.size() == 0) usage(command, "grouping section not specified");
			break;
		default:
			break;
		}
		if (output == null) output = new File("out.xlsx");

		// Read by initData while the events are loaded, as -sc is.
		AuditSyscall.ignoredUserPattern = ignoredUserPattern;
		AuditSyscall.ignoredCronDirPattern = ignoredCronDirPattern;
		AuditSyscall as;
		// XML input is used only for a single file ending in .xml. Anything else is parsed as
		// audit text or CSV.
		if (logfiles.size() == 1 && logfiles.get(0).getName().endsWith(".xml")) {
			as = new AuditSyscall(XML.readDocument(logfiles.get(0)), r);
		} else {
			as = new AuditSyscall(logfiles, r);
		}

		// Only values that differ from the parsing defaults replace the instance fields, so -n 0
		// or -es 0 keep the instance defaults.
		if (sectionsInTarget > 0) as.sectionsInTarget = sectionsInTarget;
		if (sectionsInAll > 0) as.sectionsInAll = sectionsInAll;
		if (emphasizeSuspiciousCommand > 0) as.emphasizeSuspiciousCommand = emphasizeSuspiciousCommand;
		if (emphasizeNetworkAddress > 0) as.emphasizeNetworkAddress = emphasizeNetworkAddress;
		if (emphasizeFilteredCommands != 1.0) as.emphasizeFilteredCommands = emphasizeFilteredCommands;
		as.filteringDatabase = filteringDatabase;

		// Without -r, periods are built over the loaded events, which must not be empty.
		if (r == null) r = as.getFullRange();

		DateAndTime.Period range = r;
		for (String spec: unitSpecs) units.add(new DateAndTime.Period(spec, range, true));
		for (String spec: groupSpecs) groups.add(new DateAndTime.Period(spec, range, false));
		
		switch (command) {
		case "event-props":
			// All unit specs are merged into the first, and all group specs likewise.
			for (int i = 1; i < units.size(); i++) units.get(0).merge(units.get(i));
			for (int i = 1; i < groups.size(); i++) groups.get(0).merge(groups.get(i));
			as.makeEventProps(units.get(0), groups.get(0), output);
			break;
		case "event-count":
			for (int i = 1; i < groups.size(); i++) groups.get(0).merge(groups.get(i));
			as.makeEventsSplitter(groups.get(0), output);
			break;
		case "event-frequency":
			if (units.size() == 0) usage(command, "-u unit_section not specified");
			for (int i = 1; i < units.size(); i++) units.get(0).merge(units.get(i));
			as.eventFrequency(units.get(0), tests, output);
			break;
		case "outlier-test":
			as.outlierTest(output);
			break;
		case "prop-dist":
			if (tests.size() == 0) tests.add(OutlierTest.Sigma2);
			as.propDistribution(units, tests.get(0), output);
			break;
		case "event-profile":
			if (units.size() == 0) usage(command, "-u unit_section not specified");
			for (int i = 1; i < units.size(); i++) units.get(0).merge(units.get(i));
			if (singulars.size() == 0) {
				// The default target is the month of the last event, as in "M03" for March.
				SyscallEvent lastEvent = as.events.get(as.events.size() - 1);
				String lastMonth = String.format("M%02d", DateAndTime.getMonth(lastEvent.milliseconds));
				singulars.add(new DateAndTime.Period(lastMonth, null));
			}
			// An empty confirmed list becomes null, so makeFilteredCommands treats every event
			// outside the target periods as normal.
			if (confirmed.size() == 0) confirmed = null;
			if (tests.size() == 0) tests.add(OutlierTest.Sigma2);
			as.eventProfile(units.get(0), singulars, confirmed, tests.get(0), output);
			break;
		case "save":
			as.save(output);
			break;
		case "check":
			try {
				System.err.println("reading " + args[1]);
				SSBook book = new SSBook(args[1]);
				book.close();
				as.save(output);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			break;
		case "clusterize":
			{
				as = new AuditSyscall(XML.readDocument(new File(args[1])), range);
				double[][] vectors = new double[as.events.size()][];
				for (int i = 0; i < as.events.size(); i++) {
					vectors[i] = as.events.get(i).getDeviationValues(as.properties);
				}
				HClustering hc = new HClustering(vectors, "cosine", "ward");
				int[][] tree = hc.getTree();
				double[] heights = hc.getHeight();
				int[] widths = hc.getWidth();
				for (int i = 0; i < tree.length; i++) {
					System.err.printf("%d %d %5.4f %d\n", tree[i][0], tree[i][1], heights[i], widths[i]);
				}
				showTree(as, hc);
			}
			// The tree window stays open until it is closed.
			return;
		default:
			break;
		}

		System.exit(0);
	}
}
