package at.ixtenia.hmc.devices;

import at.ixtenia.hmc.DeviceDescriptor;
import at.ixtenia.hmc.SubdeviceManager;
import at.ixtenia.tools.utilities.ImageLoader;

import java.awt.Image;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * <b>VirtualDevice</b><br>
 * <br>
 * <b>Description:</b><br>
 * virtuelles Geraet<br>
 */
public abstract class VirtualDevice extends Device {

	/** Das Bild, welches in der Baumansicht verwendet wird */
	private Image m_treeIconImage = ImageLoader.loadImageFromResource("pics/buttons/tree/uhr_c_02.png");

	/** Das Icon, welches in der Baumansicht verwendet wird */
	private Icon m_treeIcon = new ImageIcon(m_treeIconImage);
	
	/** Das physikalische Eltern-Geraet */
	private final Device m_physicalParent;

	/**
	 * Erzeugt eine neue {@link Device}-Instanz.
	 * 
	 * @param i_physicalParent
	 *            Das physikalische Eltern-Geraet
	 * @param i_devdesc
	 *            Der {@link DeviceDescriptor} des Geraets
	 */
	public VirtualDevice(Device i_physicalParent, DeviceDescriptor i_devdesc, final SubdeviceManager i_subdevMan, final Object i_param)
	{
		// The parent is stored as given; the constructor does not check it.
		super(i_devdesc, i_subdevMan, i_param);
		m_physicalParent = i_physicalParent;
	}

	/**
	 * Gibt das Verbindungsmedium des virtuellen Geraets zurueck.
	 * Dies entspricht immer "virtual".
	 * 
	 * @return Das zu diesem Geraet gehoerige Verbindungsmedium
	 */
	@Override
	public String getConnectionName()
	{
		// The value is fixed and does not depend on the physical parent's connection.
		return "virtual";
	}

	@Override
	public Icon getTreeIcon() {

		// Each instance builds its own icon from its own image, so this and getTreeIconImage show
		// the same picture.
		return m_treeIcon;
	}

	@Override
	public Image getTreeIconImage()
	{
		return m_treeIconImage;
	}

	/**
	 * Gibt das physikalische Eltern-Geraet zurueck.
	 * 
	 * @return Das physikalische Elter
	 */
	public Device getPhysicalParent()
	{
		// Returns the device passed to the constructor, unchanged.
		return m_physicalParent;
	}
}
