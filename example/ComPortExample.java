import ComPort.ComPortClass;

/**
 * Connects to port PORT, clears both buffers, writes each char of TEXT, reads as many chars back
 * and disconnects, printing the result of each call.
 * Run: java -cp target/cashapi.jar example/ComPortExample.java PORT TEXT
 */
public class ComPortExample
{
	public static void main(String[] args)
	{
		ComPortClass port = new ComPortClass();
		String text = args[1];
		StringBuilder back = new StringBuilder();

		System.out.println("[Example] ConnectComPort = " + port.ConnectComPort(Integer.parseInt(args[0])));
		System.out.println("[Example] ClearTransmitBuffer = " + port.ClearTransmitBuffer());
		System.out.println("[Example] ClearReceiveBuffer = " + port.ClearReceiveBuffer());
		for(char c : text.toCharArray())
		{
			System.out.println("[Example] WriteComPort('" + c + "') = " + port.WriteComPort(c));
		}
		for(int i=0;i<text.length();i++)
		{
			char c = port.ReadComPort();
			if(0 != c) back.append(c);
		}
		System.out.println("[Example] DisConnectComPort = " + port.DisConnectComPort());
		System.out.println("[Example] Read back: " + back);
	}
}
