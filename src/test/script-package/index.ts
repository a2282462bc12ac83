import { fmt } from './util/fmt';

export function hello(): string {
    return fmt('hello');
}
