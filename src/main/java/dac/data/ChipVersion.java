/*
 * Decides which device commands a given firmware can handle, from date and software type values
 * that VersionInfo derives from the firmware string. supportsCommand holds the rule table as a
 * switch from command code to a minimum date, and both getCommands and isCommandImplemented go
 * through it. getCommands builds an ordered list of commands, adding GET_TYPE and
 * GET_SETTINGS_TOTALS16 unconditionally and each other entry only when its check passes.
 */
package dac.data;

import com.peldalin.mlan.Mlan;

import java.util.ArrayList;
import java.util.List;

public class ChipVersion
{
  /*-------------------------------------------------------------------
   *
   *  constants
   */

  private final static short
    INTERNAL_CMD = (short)0x0200;

  /**
   * Internal codes are 0x0200 plus 2 through 9, so 0x0202 through 0x0209. Several of them are also
   * case labels in supportsCommand, so such a value must differ from every Mlan code in that
   * switch or the class will not compile.
   */
  public final static short
    GET_XCV_PARAMETER=INTERNAL_CMD+0x02,
    GET_TOTALS_FLAGS=INTERNAL_CMD+0x03,
    GET_TCV_PARAMETER=INTERNAL_CMD+0x04,
    GET_SETTINGS_TOTALS16=INTERNAL_CMD+0x05,
    GET_SETTINGS_TOTALS16_LOG=INTERNAL_CMD+0x06,
    INIT_SETTINGS_TOTALS16=INTERNAL_CMD+0x07,
    GET_LTP_PARAMETER=INTERNAL_CMD+0x08,
    GET_XOF_PARAMETER=INTERNAL_CMD+0x09;


  /*-------------------------------------------------------------------
   *
   *  getCommands
   *
   *  list of the commands supported by the given firmware
   *
   *  @param String firmware    Firmware Version String.
   *  @return List<Short> commands
   */

  public static List<Short> getCommands(String firmware)
  {
    // get the input date

    int date = VersionInfo.getDateYYYYMMDD(firmware);
    int type = VersionInfo.getSoftwareType(firmware);
    // Entries are appended in a fixed order, which is the order callers receive them.
    List<Short> commands = new ArrayList<Short>();

    // always available

    commands.add(Mlan.GET_TYPE);

    // now check for others and add if due

    if (supportsCommand(date,
                        Mlan.GET_WEIGHT_UNITS,
                        type))
    {
      commands.add(Mlan.GET_WEIGHT_UNITS);
    }
    if (supportsCommand(date,
                        Mlan.GET_STATUS,
                        type))
    {
      commands.add(Mlan.GET_STATUS);
    }
    if (supportsCommand(date,
                        Mlan.GET_ALL_PARAMETERS,
                        type))
    {
      commands.add(Mlan.GET_ALL_PARAMETERS);
    }
    // Added without a supportsCommand check; supportsCommand has no case for it, so
    // isCommandImplemented returns false for this code even though it is always listed here.
    commands.add(GET_SETTINGS_TOTALS16);

    if (supportsCommand(date,
                        Mlan.GET_EXTR_MODE,
                        type))
    {
      commands.add(Mlan.GET_EXTR_MODE);
    }
    if (supportsCommand(date,
                        Mlan.GET_DS_RATE,
                        type))
    {
      commands.add(Mlan.GET_DS_RATE);
    }
    if (supportsCommand(date,
                        Mlan.GET_STEADY_RATE,
                        type))
    {
      commands.add(Mlan.GET_STEADY_RATE);
    }
    if (supportsCommand(date,
                        Mlan.GET_THRUPUT,
                        type))
    {
      commands.add(Mlan.GET_THRUPUT);
    }
    // the XCV parameter depends on the support of command 69
    if (supportsCommand(date,
                        Mlan.GET_PARAMETER,
                        type))
    {
      commands.add(GET_XCV_PARAMETER);
    }
    // The TCV check uses the same date rule as the DS rate and extraction-mode commands, including
    // its dependence on software type.
    if (supportsCommand(date,
                        GET_TCV_PARAMETER,
                        type))
    {
      commands.add(GET_TCV_PARAMETER);
    }
    if (supportsCommand(date,
                        Mlan.GET_YIELD,
                        type))
    {
      commands.add(Mlan.GET_YIELD);
    }
    if (supportsCommand(date,
                        Mlan.GET_PTR_TARGET,
                        type))
    {
      commands.add(Mlan.GET_PTR_TARGET);
    }
    if (supportsCommand(date,
                        GET_LTP_PARAMETER,
                        type))
    {
      commands.add(GET_LTP_PARAMETER);
    }
    if (supportsCommand(date,
                        GET_XOF_PARAMETER,
                        type))
    {
      commands.add(GET_XOF_PARAMETER);
    }
    return commands;
  }


  /*-------------------------------------------------------------------
   *
   *  isCommandImplemented
   *
   *  returns true if command is known to be implemented in
   *  the given firmware version
   *
   *  @param int cmd    Current command.
   *  @param String firmware    Firmware Version String.
   *  @return boolean true/false
   */

  public static boolean isCommandImplemented(int cmd, String firmware)
  {
    // Widens cmd to int and derives the date and type from the firmware string on every call, then
    // applies the same rule table that getCommands uses.
    return supportsCommand(VersionInfo.getDateYYYYMMDD(firmware),
                           cmd,
                           VersionInfo.getSoftwareType(firmware));
  }


  /*-------------------------------------------------------------------
   *
   *  supportsCommand
   *
   *  returns true if command is known to be implemented for
   *  the given execution time
   *
   *  @param int date    Execution Time date as an int YYYYMMDD.
   *  @param int cmd    Current command.
   *  @param int type    Software Type.
   *  @return boolean true/false
   */

  private static boolean supportsCommand(int date,
                                         int cmd,
                                         int type)
  {
    // Each case returns whether the date is on or after a threshold written as an eight-digit
    // number, so plain integer comparison orders the dates; for example 19960901 passes the
    // GET_ALL_PARAMETERS threshold of 19960809 and 19960801 does not.
    switch (cmd)
    {
      case Mlan.GET_TOTALS:
      case Mlan.PEEK_TOTALS:
      case Mlan.SET_SETTINGS:
      case Mlan.GET_SETTINGS:
      case Mlan.CLEAR_TOTALS:
      case Mlan.GET_TYPE:
      {
        // These codes are accepted for any date and any type.
        return (true);
      }
      case Mlan.GET_ALL_PARAMETERS:
      {
        return (date >= 19960809);
      }
      case Mlan.CYCLE_STOP:
      {
        return (date >= 19971222);
      }
      case Mlan.CLEAR_TOTALS_IMM:
      {
        return (date >= 19980609);
      }
      case Mlan.GET_THRUPUT:
      case Mlan.SET_THRUPUT:
      {
        return (date >= 19990317);
      }
      case Mlan.GET_YIELD:
      {
        return (date >= 20040927);
      }
      case Mlan.SET_YIELD:
      {
        return (date >= 20041004);
      }
      case Mlan.GET_CWT:
      {
        return (date >= 19930913);
      }
      case Mlan.GET_STATUS:
      {
        return (date >= 19941019);
      }
      case Mlan.GET_ADDRESS:
      {
        return (date >= 19950925);
      }
      case Mlan.CYCLE_STATUS_START_STOP:
      case Mlan.GET_STEADY_RATE:
      case Mlan.GET_VERSION:
      case Mlan.SET_RTC:
      case Mlan.SILENCE_ALARM:
      case Mlan.SET_BATCH_WEIGHT:
      case Mlan.GET_BATCH_INFO:
      {
        return (date >= 19960603);
      }
      case Mlan.GET_DISPLAY:
      {
        return (date >= 19990925);
      }
      case Mlan.GET_DS_RATE:
      case Mlan.SET_DS_RATE:
      case Mlan.SET_DS_VOLTAGE:
      case Mlan.GET_EXTR_MODE:
      case GET_TCV_PARAMETER:
      {
        // Only this group looks at the software type: type 12 has an earlier threshold, so a date
        // of 20020801 returns true for type 12 and false for any other type.
        if (type == 12)
        {
          return (date >= 20020613);
        }
        else
        {
          return (date >= 20021025);
        }
      }
      case Mlan.GET_PTR_TARGET:
      {
        return (date >= 20050812);
      }
      case Mlan.SET_STEADY_RATE:
      {
        return (date >= 19970916);
      }
      case Mlan.SET_PARAMETER:
      {
        return (date >= 19970529);
      }
      case Mlan.GET_PARAMETER:
      {
        return (date >= 19970205);
      }
      case Mlan.GET_WEIGHT_UNITS:
      case Mlan.SET_WEIGHT_UNITS:
      case Mlan.SET_TAG_INFO:
      {
        return (date >= 19960710);
      }
      case Mlan.SEND_KEYSTROKE:
      case Mlan.SET_REMOTE_KP:
      {
        return (date >= 19960911);
      }
      case Mlan.GET_SERIAL_NUM:
      {
        // The latest threshold in the table; firmware dated earlier never reports GET_SERIAL_NUM
        // as supported.
        return (date >= 20170201);
      }
      case GET_TOTALS_FLAGS:
      {
        return (date >= 20010612);
      }
      case GET_LTP_PARAMETER:
      {
        return (date >= 20070101);
      }
      case GET_XOF_PARAMETER:
      {
        return (date >= 20151006);
      }

      // Any code without a case, including the internal GET_SETTINGS_TOTALS16,
      // GET_SETTINGS_TOTALS16_LOG and INIT_SETTINGS_TOTALS16, is reported as unsupported.
      default:
      {
        return (false);
      }
    }
  }
}
