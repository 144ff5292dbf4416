// Stand-in for FML 4 (NeoForge 21.1): IModBusEvent, the marker of events posted on a mod's bus.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
