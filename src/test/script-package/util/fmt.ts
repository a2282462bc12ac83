export const fmt = (s: string): string => s + ' from jar';
