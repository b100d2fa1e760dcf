// Stand-in for the game client that the launcher keeps up to date and starts: says that it started, and where.
public class Client
{
	public static void main(String[] args)
	{
		System.out.println("Client started in " + System.getProperty("user.dir"));
	}
}
