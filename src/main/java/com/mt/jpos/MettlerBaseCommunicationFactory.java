package com.mt.jpos;

import jpos.JposConst;
import jpos.JposException;

/**
  * This class creates the communication interface object.
  * Because of that the MettlerScale use only the MettlerBaseCommunication 
  * interface (instead of explicit use implementation objects) this factory creates
  * the desired instance.
  */
public class MettlerBaseCommunicationFactory
{
  /**
   * The type that this factory creates.
   */
  private String communicationType;

  public MettlerBaseCommunicationFactory( String newCommunicationType )
  {
    communicationType = newCommunicationType;
  }

  /**
   * Returns null for an unknown or null type; the exception is caught and only printed.
   */
  public MettlerBaseCommunication createInstance()
  {
    MettlerBaseCommunication communicationInstance = null;
    try
    {
      if (communicationType.equals( "COM" ))
      {
        communicationInstance = new MettlerBaseSerialIO();
      }
      else if (communicationType.equals( "PIPE" ))
      {
        communicationInstance = new MettlerBasePipeIO();
      }
      else
      {
        System.out.println( ">> MettlerBaseCommunication instance failed !!!" );
        throw new JposException( JposConst.JPOS_E_NOSERVICE, "Unknown mode communication"); 
      }
    }
    catch (Exception genEx)
    {
      System.out.println( ">>instance failed"+genEx );
    }

    return communicationInstance;
  }

}
