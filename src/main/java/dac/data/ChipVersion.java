package dac.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Decides which command codes a firmware version string supports, using the firmware date and
 * software type.
 */
public class ChipVersion
{
  /*-------------------------------------------------------------------
   *
   *  constants
   */

  private final static short
    INTERNAL_CMD = (short)0x0200;

  /**
   * Internal codes start at 0x0200 (512), e.g. GET_XCV_PARAMETER = 514 and GET_XOF_PARAMETER =
   * 521. They stay clear of the plain command numbers below 100 used in supportsCommand.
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
    // Both values come from the same firmware string; the date is an int in YYYYMMDD form.
    int type = VersionInfo.getSoftwareType(firmware);
    List<Short> commands = new ArrayList<Short>();

    // always available

    commands.add((short) 49);

    // now check for others and add if due

    if (supportsCommand(date,
                        85,
                        type))
    {
      // The list follows the order of these checks, not numeric order.
      commands.add((short) 85);
    }
    if (supportsCommand(date,
                        53,
                        type))
    {
      commands.add((short) 53);
    }
    if (supportsCommand(date,
                        22,
                        type))
    {
      commands.add((short) 22);
    }
    // Added without a check; supportsCommand has no case for this code and would return false.
    commands.add(GET_SETTINGS_TOTALS16);

    if (supportsCommand(date,
                        60,
                        type))
    {
      commands.add((short) 60);
    }
    if (supportsCommand(date,
                        57,
                        type))
    {
      commands.add((short) 57);
    }
    if (supportsCommand(date,
                        64,
                        type))
    {
      commands.add((short) 64);
    }
    if (supportsCommand(date,
                        29,
                        type))
    {
      commands.add((short) 29);
    }
    // the XCV parameter depends on the support of command 69
    if (supportsCommand(date,
                        69,
                        type))
    {
      // GET_XCV_PARAMETER has no case of its own, so it follows command 69: firmware dated
      // 19970205 or later.
      commands.add(GET_XCV_PARAMETER);
    }
    if (supportsCommand(date,
                        GET_TCV_PARAMETER,
                        type))
    {
      commands.add(GET_TCV_PARAMETER);
    }
    if (supportsCommand(date,
                        31,
                        type))
    {
      commands.add((short) 31);
    }
    if (supportsCommand(date,
                        61,
                        type))
    {
      commands.add((short) 61);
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
    // Consults only supportsCommand, so codes that getCommands adds without a check or through
    // command 69 return false here.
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
    // YYYYMMDD ints sort in calendar order, e.g. 20021025 > 20020613. A firmware dated exactly on
    // a threshold counts as supporting the command.
    switch (cmd)
    {
      case 16:
      case 17:
      case 19:
      case 20:
      case 24:
      case 49:
      {
        return (true);
      }
      case 22:
      {
        return (date >= 19960809);
      }
      case 27:
      {
        return (date >= 19971222);
      }
      case 28:
      {
        return (date >= 19980609);
      }
      case 29:
      case 30:
      {
        return (date >= 19990317);
      }
      case 31:
      {
        return (date >= 20040927);
      }
      case 33:
      {
        return (date >= 20041004);
      }
      case 50:
      {
        return (date >= 19930913);
      }
      case 53:
      {
        return (date >= 19941019);
      }
      case 54:
      {
        return (date >= 19950925);
      }
      case 55:
      case 64:
      case 80:
      case 81:
      case 82:
      case 83:
      case 84:
      {
        return (date >= 19960603);
      }
      case 56:
      {
        return (date >= 19990925);
      }
      case 57:
      case 58:
      case 59:
      case 60:
      case GET_TCV_PARAMETER:
      {
        // Software type 12 gets the earlier threshold, 20020613; every other type needs 20021025.
        if (type == 12)
        {
          return (date >= 20020613);
        }
        else
        {
          return (date >= 20021025);
        }
      }
      case 61:
      {
        return (date >= 20050812);
      }
      case 65:
      {
        return (date >= 19970916);
      }
      case 68:
      {
        return (date >= 19970529);
      }
      case 69:
      {
        return (date >= 19970205);
      }
      case 85:
      case 86:
      case 90:
      {
        return (date >= 19960710);
      }
      case 87:
      case 88:
      {
        return (date >= 19960911);
      }
      case 94:
      {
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

      // Codes not listed are never supported.
      default:
      {
        return (false);
      }
    }
  }
}
